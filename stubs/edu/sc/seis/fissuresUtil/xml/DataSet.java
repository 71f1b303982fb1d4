// Stand-in for the DataSet of the fissuresUtil library: a named set of parameters (String
// values or ParameterRefs) and child datasets, in file order, read from XML such as
// <dataset name="root"><parameter name="map">map.png</parameter>
// <parameterRef name="report" creator="report.pdf"/><dataset name="child">...</dataset></dataset>
package edu.sc.seis.fissuresUtil.xml;

import edu.iris.Fissures.IfParameterMgr.ParameterRef;

import java.io.File;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataSet {

    DataSet(String name) {
        this.name = name;
    }

    public static DataSet load(File file) throws Exception {
        return read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement());
    }

    static DataSet read(Element element) {
        DataSet dataSet = new DataSet(element.getAttribute("name"));
        NodeList children = element.getChildNodes();
        for(int i = 0; i < children.getLength(); i++) {
            if(!(children.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element)children.item(i);
            String name = child.getAttribute("name");
            if(child.getTagName().equals("parameter")) {
                dataSet.parameters.put(name, child.getTextContent().trim());
            } else if(child.getTagName().equals("parameterRef")) {
                dataSet.parameters.put(name, new ParameterRef(child.getAttribute("creator")));
            } else if(child.getTagName().equals("dataset")) {
                dataSet.dataSets.put(name, read(child));
            }
        }
        return dataSet;
    }

    public String getName() {
        return name;
    }

    public String[] getParameterNames() {
        return (String[])parameters.keySet().toArray(new String[0]);
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public String[] getDataSetNames() {
        return (String[])dataSets.keySet().toArray(new String[0]);
    }

    public DataSet getDataSet(String name) {
        return (DataSet)dataSets.get(name);
    }

    public String toString() {
        return name;
    }

    String name;

    LinkedHashMap parameters = new LinkedHashMap();

    LinkedHashMap dataSets = new LinkedHashMap();
}
