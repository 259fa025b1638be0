/*
 * Mode settings passed as a JSON.JsonableMode: four independent enum fields default to COMPLETE,
 * BOTH, COMPLETE and ARRAYS. sub() returns this same instance, so any nested use shares these
 * settings and sees later changes to them.
 */
package com.torbemex.dbi;

import com.torbemex.utilities.JSON;

import java.io.Serializable;

public class JsonMode implements JSON.JsonableMode, Serializable {

    public enum ResultMode {
        COMPLETE, COMPACT
    }

    public enum CountsMode {
        BOTH, COLS, ROWS
    }

    public enum ColumnsMode {
        COMPLETE, NONE
    }

    public enum RecordsMode {
        ARRAYS, OBJECTS
    }

    public ResultMode resultMode = ResultMode.COMPLETE;
    public CountsMode countsMode = CountsMode.BOTH;
    public ColumnsMode columnsMode = ColumnsMode.COMPLETE;
    public RecordsMode recordsMode = RecordsMode.ARRAYS;

    public JsonMode sub() {
        return this;
    }
}
