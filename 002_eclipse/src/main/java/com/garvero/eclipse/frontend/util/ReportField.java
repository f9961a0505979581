/*
 * Holds one named report field with its value and an attribute map. Building one also adds its
 * name to the shared ReportGenerator.columns collection, but only if that name is not already
 * there.
 */
package com.garvero.eclipse.frontend.util;

import java.util.HashMap;

/** Class representing one field in the report
 *
 */
public class ReportField {
    private String fieldName;
    private String fieldValue;

    private HashMap attrs;

    public ReportField(String fieldName,String fieldValue, HashMap attrs) {
        this.fieldName=fieldName;
        this.fieldValue=fieldValue;
        this.attrs=attrs;
        if ( ! ReportGenerator.columns.contains(fieldName))
            ReportGenerator.columns.add(fieldName);

    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Only changes this field. The columns collection keeps the name given at construction.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public HashMap getAttrs() {
        return attrs;
    }

    public void setAttrs(HashMap attrs) {
        this.attrs = attrs;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
