// Stand-in for React Native's view managers (com.facebook.react:react-android): a view is created
// for a ThemedReactContext and its props are set through the manager's @ReactProp setters.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  open fun onDropViewInstance(view: T) {}

  fun createView(context: ThemedReactContext): T = createViewInstance(context)

  fun updateProperties(view: View, props: Map<String, Any?>) = props.forEach { (name, value) ->
    javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(this, view, value)
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T>()

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base)
