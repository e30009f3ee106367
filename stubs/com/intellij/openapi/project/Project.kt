// Stand-in for the IDE platform's project: the host opens one per project folder.
package com.intellij.openapi.project

class Project
