// Stand-in for React Native's prop annotation (com.facebook.react:react-android).
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
