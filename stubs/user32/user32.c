/*
 * Stand-in for Windows user32 (libuser32.so), with just the functions the modernizer calls.
 * The open top-level windows are the titles listed in the environment variable
 * USER32_STUB_WINDOWS, separated by ';' (none by default). FindWindowW returns a handle for a
 * listed title and NULL otherwise; PostMessageW with WM_CLOSE closes that window; the others
 * succeed and change nothing.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define MAX_WINDOWS 64
#define WM_CLOSE 0x0010

static wchar_t *titles[MAX_WINDOWS];
static int open_windows[MAX_WINDOWS];
static int count = -1;

static void load_windows(void) {
    if (count >= 0)
        return;
    count = 0;
    const char *env = getenv("USER32_STUB_WINDOWS");
    if (env == NULL)
        return;
    char *list = strdup(env);
    for (char *title = strtok(list, ";"); title != NULL && count < MAX_WINDOWS; title = strtok(NULL, ";")) {
        size_t len = mbstowcs(NULL, title, 0);
        if (len == (size_t) -1)
            continue;
        titles[count] = calloc(len + 1, sizeof(wchar_t));
        mbstowcs(titles[count], title, len + 1);
        open_windows[count++] = 1;
    }
    free(list);
}

void *FindWindowW(const wchar_t *class_name, const wchar_t *window_name) {
    (void) class_name;
    load_windows();
    for (int i = 0; window_name != NULL && i < count; i++) {
        if (open_windows[i] && wcscmp(titles[i], window_name) == 0)
            return (void *) (intptr_t) (i + 1);
    }
    return NULL;
}

int PostMessageW(void *hwnd, unsigned int msg, uintptr_t wparam, intptr_t lparam) {
    (void) wparam;
    (void) lparam;
    load_windows();
    intptr_t i = (intptr_t) hwnd - 1;
    if (i < 0 || i >= count)
        return 0;
    if (msg == WM_CLOSE)
        open_windows[i] = 0;
    return 1;
}

int GetWindowPlacement(void *hwnd, void *placement) {
    (void) hwnd;
    (void) placement;
    return 1;
}

int ShowWindow(void *hwnd, int cmd) {
    (void) hwnd;
    (void) cmd;
    return 1;
}

int SetForegroundWindow(void *hwnd) {
    (void) hwnd;
    return 1;
}

void *SetActiveWindow(void *hwnd) {
    return hwnd;
}

int FlashWindowEx(void *info) {
    (void) info;
    return 1;
}
