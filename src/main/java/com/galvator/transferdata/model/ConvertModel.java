/*
 * Holds one old-to-new prefix pair and its start date, all as strings. Only Gson sets the fields,
 * since the class has getters but no setters or constructor arguments.
 */
package com.galvator.transferdata.model;

/**
 * One entry of the number-prefix table, filled by Gson in VCardHelper.getDataFirstNumber. The
 * field names are the JSON keys.
 */
public class ConvertModel {
    private String prefixOld;
    private String prefixNew;
    /**
     * The date (dd/MM/yyyy) from which prefixNew applies.
     */
    private String dateStart;

    public String getPrefixOld() {
        return prefixOld;
    }

    public String getPrefixNew() {
        return prefixNew;
    }

    public String getDateStart() {
        return dateStart;
    }
}
