package com.calvitix.avachat.avachat;

public class CommonHeaders {}
