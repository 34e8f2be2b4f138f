package com.elrivan.Desktop.GUI;

//Define an interface that any class can implement
//in order to be notified
//when the current project has been modified.
public interface ProjectModifiedListener {
    /**
     * Receives the project's new modified state.
     */
    public void ProjectModified(boolean modified);
}
