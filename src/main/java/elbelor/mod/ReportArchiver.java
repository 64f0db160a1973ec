package elbelor.mod;

/**
 * Report archive of the plug-ins; the preset dialog only keeps a reference to it.
 */
public class ReportArchiver {
}
