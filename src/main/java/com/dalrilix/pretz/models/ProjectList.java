/*
 * Holds one process-wide project list, created empty on the first getInstance call. getProjects
 * returns the live list, which callers fill directly.
 */
package com.dalrilix.pretz.models;

import java.util.ArrayList;

public class ProjectList {

    private ArrayList<Project> mProjects;
    private static ProjectList sProjectList;

    private ProjectList(){
        mProjects = new ArrayList<Project>();
    }

    public static ProjectList getInstance(){
        if (sProjectList == null){
            sProjectList = new ProjectList();
        }
        return sProjectList;
    }

    public ArrayList<Project> getProjects(){
        return mProjects;
    }

    /**
     * Returns the first project with that slug, or null if none matches.
     */
    public Project getProject(int slug){
        for (Project p : mProjects){
            if (p.getSlug() == slug){
                return p;
            }
        }

        return null;
    }
}
