package com.netease.cc.mlive;

public final class R {
}
