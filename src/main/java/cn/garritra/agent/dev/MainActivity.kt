/*
 * Hosts the React Native screen with ReactActivity's behaviour unchanged.
 */
package cn.garritra.agent.dev

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
