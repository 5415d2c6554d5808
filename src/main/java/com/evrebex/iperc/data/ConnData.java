/*
 * Mutable bean carried as the JSON body of each frame; the no-argument constructor and setters let
 * fastjson's parseObject fill it. In the tests, type takes values such as "heart", "request" and
 * "response", and a response carries the sn of its request.
 */
package com.evrebex.iperc.data;

public class ConnData {
    private String sn;
    private String pointSn;
    private String type;
    private String data;

    public ConnData(){
    }

    public ConnData(String sn,String pointSn,String type,String data){
        this.sn = sn;
        this.pointSn = pointSn;
        this.type = type;
        this.data = data;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPointSn() {
        return pointSn;
    }

    public void setPointSn(String pointSn) {
        this.pointSn = pointSn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
