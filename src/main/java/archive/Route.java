package archive;

/**
 * Names where a request goes: an address gives type 4, a null address type 1, or an explicit type.
 */
public final class Route {
    String address;    
    int type;
    
    public Route(String root) {
    	
    	this.address = root;
    	
    	type = 4;
    	
    	if(address == null)
    		type = 1;
    	
    }
    
    public Route(int type) {
    	
    	this.address = null;
    	this.type = type;
    	
    }
    
}
