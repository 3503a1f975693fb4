package com.meltavik.my;

/**
 * The methods are package-private, so only classes in com.meltavik.my can implement them.
 */
public abstract class PasswordCallback {
    abstract void exit();

    abstract void forgetPwd();

    abstract void inputFinish();
}
