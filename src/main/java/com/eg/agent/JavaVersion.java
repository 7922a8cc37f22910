package com.eg.agent;

/**
 * This class will hold the information about the current java version. Here Java 9 and later versions are tagged to higher versions.
 */
public enum JavaVersion
{

	JAVA_5 {
		public boolean isJava9Higher() {
			return false;
		}
	},
	
	JAVA_6 {
        public boolean isJava9Higher() {
            return false;
        }
    },
	
	JAVA_7 {
        public boolean isJava9Higher() {
            return false;
        }
    },	
	
	JAVA_8 {
		public boolean isJava9Higher() {
			return false;
		}
	},
	
	JAVA_9 {
        public boolean isJava9Higher() {
            return true;
        }
    },
	
	JAVA_10 {
		public boolean isJava9Higher() {
			return true;
		}
	},
	
	JAVA_11 {
		public boolean isJava9Higher() {
			return true;
		}
	},
	
	/**
	 * Declaration order is not version order, since BELOW_5 follows JAVA_11, so ordinal() and
	 * compareTo cannot rank versions.
	 */
	BELOW_5 {
        public boolean isJava9Higher() {
            return false;
        }
    },
	
	ABOVE_11 {
        public boolean isJava9Higher() {
            return true;
        }
    };
	
	public abstract boolean isJava9Higher();
	
	/**
	 * @return the version of the running JRE
	 */
	public static JavaVersion getJavaVersion()
	{
		return getJavaVersion( System.getProperty( "java.version" ) );
    }

    /**
     * Maps the java version string to one of the versions defined in this enum. Versions
     * up to 1.4 give BELOW_5; versions newer than the ones defined here give ABOVE_11.
     */
    public static JavaVersion getJavaVersion(String versionString)
    {
    	float ver;
    	
        // The 9, 10 and 11 prefixes are checked before truncation, since "11.0.2" cut to "11."
        // would parse as 11.0 and give ABOVE_11.
        if( versionString.startsWith( "9" ) )
        	return JAVA_9;  	
        if( versionString.startsWith( "10" ) )
        	return JAVA_10;  
        if( versionString.startsWith( "11" ) )
        	return JAVA_11;  
        
        // Only the first three characters are kept. For example, "1.8.0_292" becomes "1.8"
        // (JAVA_8), "1.4.2" becomes "1.4" (BELOW_5), and "17.0.1" becomes "17." (17.0, ABOVE_11).
        // Any pre-release suffix such as "-ea" is dropped first, so "17-ea" becomes "17".
        int dash = versionString.indexOf( '-' );
        if( dash > 0 )
        	versionString = versionString.substring( 0, dash );
        if( versionString.length() >= 3 )
        	versionString = versionString.substring( 0, 3 );

        ver = Float.valueOf( versionString ).floatValue();
        
        if( ver <= 1.4f )
        	return BELOW_5;
        if( ver <= 1.5f )
            return JAVA_5;
        if( ver <= 1.6f )
            return JAVA_6;
        if( ver <= 1.7f )
            return JAVA_7;
        if( ver <= 1.8f )
            return JAVA_8;
        else
            return ABOVE_11;
    }
}
