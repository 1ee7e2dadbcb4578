/*
 * Generic web-service result with typed result values and status.
 */
package com.dt.ejobman.models;

public class WSResult {
    public String StringResult;
    public int IntResult;
    public boolean BoolResult;
    public long longResult;
    public int OperationStatus;
    public long OrderUno;
}
