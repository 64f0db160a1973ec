/*
 * Callbacks for a long task: start, progress, outcome, cancellation and messages.
 */
package elbelor.etc;

public interface ProgressListener {
	public void beg();
	public boolean run(double progress);
	public void succeeded(Object r);
	public void failed(String err);
	public void cancelled();
	public void information(String msg);
}
