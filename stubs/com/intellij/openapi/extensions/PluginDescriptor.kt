// Stand-in for the IDE platform's plugin descriptor: the plugin's class loader.
package com.intellij.openapi.extensions

class PluginDescriptor(val pluginClassLoader: ClassLoader)
