// Stand-in for the file chooser filter of the fissuresUtil library: accepts directories and
// files ending in "." and one of the extensions.
package edu.sc.seis.fissuresUtil.chooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileNameFilter extends FileFilter {

    public FileNameFilter(String[] extensions) {
        this.extensions = extensions;
    }

    public boolean accept(File file) {
        for(int i = 0; i < extensions.length; i++) {
            if(file.getName().endsWith("." + extensions[i])) { return true; }
        }
        return file.isDirectory();
    }

    public String getDescription() {
        String description = "";
        for(int i = 0; i < extensions.length; i++) {
            description = description + "*." + extensions[i] + " ";
        }
        return description.trim();
    }

    String[] extensions;
}
