/*
 * Bundles a byte array with an int size; the constructor stores the array reference as given,
 * without copying it.
 */
package com.netease.cc.mlive.model;

public class UserFramePacket {
    public UserFramePacket(byte[] data, int size){
        this.data = data;
        this.size = size;
    }

    public byte[] data;
    public int size;
}
