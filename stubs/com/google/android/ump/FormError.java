// Stand-in for Google's User Messaging Platform FormError: the error type of the consent callbacks
// (the stand-in's consent steps never fail, so none is ever made).
package com.google.android.ump;

public class FormError {
    private FormError() {}
}
