/*
 * Abstract Runnable base that only stores constructor arguments in protected fields for subclasses
 * to read in run(). Each constructor fills just its own arguments and leaves the rest null or
 * zero.
 */
package app.datalog;

public abstract class BaseTask implements Runnable {
	protected String name, value,extra;
	protected int type;
	protected byte[] payload;
	
	public BaseTask(int type) {
		this.type=type;
	}
	
	public BaseTask(String name) {
		this.name=name;
	}
	
	public BaseTask(int type,String value) {
		this.type=type;
		this.value=value;
	}
	
	public BaseTask(String name,String value) {
		this.name=name;
		this.value=value;
	}
	
	public BaseTask(String name,String value,String extra) {
		this.name=name;
		this.value=value;
		this.extra=extra;
	}
	
	public BaseTask(byte[] payload) {
		this.payload=payload;
	}
	
	public BaseTask(byte[] payload,String name) {
		this.payload=payload;
		this.name=name;
	}
}
