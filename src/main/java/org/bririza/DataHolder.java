package org.bririza;

public interface DataHolder {

    DataHolder data(String key, Object value);

}
