/* Stand-in for ksoap2's SoapObject: a SOAP element in a namespace, with one child element a property. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores properties in parallel name and value lists; unlike ksoap2's SoapObject, this stub has no
 * lookup by property name.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public int getPropertyCount() {
        return values.size();
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }
}
