/*
 * Logs wall-clock time for a titled task at trace level: beg starts the clock, each elapsed call
 * reports seconds since the last mark and since beg, and end logs and returns the total.
 */
package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSpan {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private String title;
	private long tsbeg = 0;
	private long tsterm = 0;
	
	public void beg(String t) {
		tsbeg = System.currentTimeMillis();
		tsterm = tsbeg;
		title = t;
		String s= String.format("[elapsed] %s start.", title);
		log.trace(s);
	}
	
	public void elapsed(String comment) {
		double telps = (System.currentTimeMillis()-tsterm)/1000.0;
		// Moving the mark makes the next elapsed call measure from here.
		tsterm = System.currentTimeMillis();
		double telps2 = (System.currentTimeMillis()-tsbeg)/1000.0;
		String s = String.format("[elapsed] %s (%s) %.02f sec. (%.02f sec.)", title, comment, telps, telps2);
		log.trace(s);
	}
	
	public String end() {
		double telps = (System.currentTimeMillis()-tsbeg)/1000.0;
		String s = String.format("[elapsed] %s end. total elapsed time = %.02f sec.", title, telps);
		log.trace(s);
		return s;
	}	
}
