package com.millennialmedia;

/** Plain stand-in for the Millennial Media SDK's error (ad services are not rebuilt here). */
public class MMException extends Exception {
}
