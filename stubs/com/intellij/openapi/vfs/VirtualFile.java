// Stand-in for the IDE platform's virtual file: a real file on disk, equal by path; its stamp moves when its content changes.
package com.intellij.openapi.vfs;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

public final class VirtualFile {
  private final File file;

  public VirtualFile(File file) {
    this.file = file.toPath().toAbsolutePath().normalize().toFile();
  }

  public String getPath() { return file.getPath(); }
  public String getUrl() { return "file://" + file.getPath(); }
  public boolean isValid() { return file.exists(); }
  public boolean isDirectory() { return file.isDirectory(); }
  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

  public VirtualFile getParent() {
    File parent = file.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] children = file.listFiles();
    return children == null ? new VirtualFile[0] : Arrays.stream(children).map(VirtualFile::new).toArray(VirtualFile[]::new);
  }

  public VirtualFile findFileByRelativePath(String path) {
    File child = new File(file, path);
    return child.exists() ? new VirtualFile(child) : null;
  }

  public long getModificationStamp() {
    try {
      // The stamp here is a content hash, so rewriting identical bytes keeps it and an unreadable
      // file gives 0; the platform's stamp is a counter raised on each change.
      return Arrays.hashCode(Files.readAllBytes(file.toPath())) & 0xffffffffL;
    }
    catch (IOException e) {
      return 0;
    }
  }

  @Override public boolean equals(Object o) { return o instanceof VirtualFile && ((VirtualFile)o).file.equals(file); }
  @Override public int hashCode() { return file.hashCode(); }
  @Override public String toString() { return file.getPath(); }
}
