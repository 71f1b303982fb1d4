/*
 * Carries the dataset, the parameter name and whether its tree path was added to or removed from
 * the selection. getValue stores nothing itself: it asks the dataset for the named parameter each
 * time it is called.
 */
package edu.sc.seis.gee.task.dataSetBrowser;

import edu.sc.seis.fissuresUtil.xml.DataSet;

/**
 * One parameter of a dataset that was selected, or removed from the selection.
 */
public class ParameterSelectionEvent {

    public ParameterSelectionEvent(DataSet dataSet, String name, boolean selected) {
        this.dataSet = dataSet;
        this.name = name;
        this.selected = selected;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return dataSet.getParameter(name);
    }

    public boolean isSelected() {
        return selected;
    }

    DataSet dataSet;

    String name;

    boolean selected;
}
