// Stand-in for the IDE platform's code element: a place in a file.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

/**
 * This is a data class of file and offset, where IntelliJ's PsiElement is an interface for syntax
 * tree nodes.
 */
data class PsiElement(val file: VirtualFile, val offset: Int)
