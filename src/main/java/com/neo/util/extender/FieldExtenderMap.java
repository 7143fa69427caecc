package com.neo.util.extender;

import java.util.HashMap;

/**
 * Field extenders of a screen, keyed by the id of the view each one drives.
 */
public class FieldExtenderMap extends HashMap<Integer, FieldExtender> {
}
