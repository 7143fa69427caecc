package com.neo.util.extender;

/**
 * A screen that keeps its field extenders in a FieldExtenderMap.
 */
public interface IFIeldExtenderMap {
    FieldExtenderMap getFieldExtenderMap();
}
