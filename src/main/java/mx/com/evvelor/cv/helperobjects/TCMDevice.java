/*
 * TCMObject subclass without fields of its own; both constructors finish by calling the empty
 * init_params hook.
 */
package mx.com.evvelor.cv.helperobjects;

public class TCMDevice extends TCMObject {
	
	public TCMDevice() {
		init_params();
	}
	
	public TCMDevice(String json) {
		from_json(json, TCMDevice.class);
		init_params();
	}
	
	private void init_params() {
		
	}
}
