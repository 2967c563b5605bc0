package com.evdevel.common;

/**
 * Constants shared by the evdevel apps; the parent of ConstantsBase. This app reads none of its own.
 */
public class Constants {
}
