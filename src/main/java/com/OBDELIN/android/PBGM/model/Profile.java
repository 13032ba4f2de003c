package com.OBDELIN.android.PBGM.model;

/**
 * Holds five stage stamps plus a code and name, all public and possibly null.
 */
public class Profile {

    public Stamp stageOne, stageTwo, stageThree, stageFour, stageFive;

    public String code;

    public String name;
}
