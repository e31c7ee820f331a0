/*
 * A mutable holder for one record entry: an int name, a text nameD, an ID, a current and an
 * initial temperature value, and an int enable flag. Its state is set through the constructor and
 * changed through its setters.
 */
package com.evsavo.project.bean;

public class RecordEntry {

    /**
     * The "" defaults are overwritten by the constructor with whatever is passed, null included.
     */
    private String ID = "";
    private int name;
    private String nameD = "";
    private int temperatureValue;
    private int inittemperatureValue;
    private int enable;

    /**
     * The parameter order differs from the field order: current temperature comes second, initial
     * temperature third, and the ID last.
     */
    public RecordEntry(int _name, int _temperatureValue, int _inittemperatureValue, int _enable, String _nameD, String Id) {
        name = _name;
        inittemperatureValue = _inittemperatureValue;
        temperatureValue = _temperatureValue;
        enable = _enable;
        nameD = _nameD;
        ID = Id;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public String getNameD() {
        return nameD;
    }

    public void setNameD(String nameD) {
        this.nameD = nameD;
    }

    public int getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getInittemperatureValue() {
        return inittemperatureValue;
    }

    public void setInittemperatureValue(int inittemperatureValue) {
        this.inittemperatureValue = inittemperatureValue;
    }

    /**
     * ID and nameD are left out of this text.
     */
    @Override
    public String toString() {
        return "RecordEntry{" +
                "name=" + name +
                ", temperatureValue=" + temperatureValue +
                ", inittemperatureValue=" + inittemperatureValue +
                ", enable=" + enable +
                '}';
    }
}
