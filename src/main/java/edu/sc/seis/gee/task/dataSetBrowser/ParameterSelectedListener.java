package edu.sc.seis.gee.task.dataSetBrowser;

/**
 * Told when a parameter is selected in, or removed from the selection of, a DataSetBrowser.
 */
public interface ParameterSelectedListener {

    /**
     * Called once for each added or removed parameter path; isSelected tells which.
     */
    public void parameterSelected(ParameterSelectionEvent event);
}
