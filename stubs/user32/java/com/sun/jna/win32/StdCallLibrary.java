/*
 * Stand-in for JNA's com.sun.jna.win32.StdCallLibrary, built only off Windows (see pom.xml, profile
 * user32-stub) and put ahead of the jna jar on the class path. It has the same members, but it does
 * not extend AltCallingConvention, so interfaces such as jna-platform's User32 and the project's
 * User32Extra bind with the C convention to the user32 stand-in library (stubs/user32/user32.c):
 * JNA refuses stdcall calls off Windows.
 */
package com.sun.jna.win32;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;

public interface StdCallLibrary extends Library {
    int STDCALL_CONVENTION = Function.C_CONVENTION;
    FunctionMapper FUNCTION_MAPPER = new StdCallFunctionMapper();

    interface StdCallCallback extends Callback {
    }
}
