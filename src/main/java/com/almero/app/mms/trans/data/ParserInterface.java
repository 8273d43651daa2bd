/*
 * Contract for self-parsing objects returning PARSE_SUCCESS (0) or PARSE_FAIL (-1).
 */
package com.almero.app.mms.trans.data;

public interface ParserInterface {
    static final int PARSE_SUCCESS = 0;
    static final int PARSE_FAIL = -1;
    
    int parse();
}
