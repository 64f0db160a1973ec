package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.W32APIOptions;

/**
 * user32 with the functions that jna-platform's User32 leaves out.
 */
public interface User32Extra extends User32 {
    User32Extra INSTANCE = Native.load("user32", User32Extra.class, W32APIOptions.DEFAULT_OPTIONS);

    HWND SetActiveWindow(HWND hWnd);
}
