// Stand-in for React Native's module registry types (com.facebook.react:react-android).
package com.facebook.react.module.model

class ReactModuleInfo(
  val name: String,
  val className: String,
  canOverrideExistingModule: Boolean,
  needsEagerInit: Boolean,
  isCxxModule: Boolean,
  isTurboModule: Boolean,
)

fun interface ReactModuleInfoProvider {
  fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
