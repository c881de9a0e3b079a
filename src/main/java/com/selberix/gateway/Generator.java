package com.selberix.gateway;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Objects in this class support the generation of Cache classes to mirror corresponding java classes.
 */
public class Generator
{	
    private JavaGateway  gateway;
    HashMap				 cacheTypes;
    HashSet				 generatedClasses;
    
    public Generator(JavaGateway gateway)
    {
        this.gateway = gateway;
        
    	cacheTypes = TypeMap.getCacheTypes();
    	generatedClasses = new HashSet();
    }

    /**
     * Entry point. It returns the same generatedClasses set on every call, so one set collects
     * every class written by this call and by its recursive calls on supertypes and dependencies.
     * A class that is already recorded, excluded, not public, or a non-static inner class returns
     * the set unchanged.
     */
    HashSet generate(String className) throws Exception
    {
        // check if class has already been created
        if(gateway.alreadyGenerated.containsKey(className))
            return generatedClasses;
        // remove classes to exclude
        if(gateway.exclude(className))
            return generatedClasses;
        // try to create the corresponding java Class object
        Class cls = gateway.loadClass(className);
        // only public classes can be imported
        int cmod = cls.getModifiers();
        if(!Modifier.isPublic(cmod))
            return generatedClasses;
        //    handle inner classes
        if(className.indexOf("$") != -1 && cls.getDeclaringClass() != null && !Modifier.isStatic(cmod))
             return generatedClasses;
        // store class in a map to avoid duplication of effort
        gateway.alreadyGenerated.put(className, className);
        generatedClasses.add(className);
        
        if(gateway.logFile != null)
        	gateway.logFile.logApi(" <<>> Generating: " + className);
        // get the class's constructor(s)
        Constructor[] globalConstructors = cls.getDeclaredConstructors();
        // get the class's fields
        Field[] globalFields = cls.getDeclaredFields();
        ArrayList fields = new ArrayList();
        ArrayList constructors = new ArrayList();
        ArrayList staticFinalFields = new ArrayList();
        HashMap resolvedNames = new HashMap();
        Object postImportCode = null;
        // get the name of the super
        Class supr = cls.getSuperclass();
        String superName = null;
        if(supr != null)
        {
            superName = supr.getName();
            if(gateway.exclude(superName) || !Modifier.isPublic(supr.getModifiers()))
                superName = null;
            else
                generate(superName);    // import the super if necessary
        }
        // get the name of the interfaces
        Class[] intf = cls.getInterfaces();
        ArrayList superInterfaces = new ArrayList();
        for(int i=0; i<intf.length; i++)
        {
            String intfName = intf[i].getName();
            if(Modifier.isPublic(intf[i].getModifiers()))
                // add the interface to the list and import it
                if(!intfName.equals("java.lang.Runnable"))
                {
                    superInterfaces.add(intfName);
                    if (!gateway.exclude(intfName))
                        generate(intfName);
                }
        }
        // get the class name without its package
        Package pkg = cls.getPackage();
        String cachePackage;
        if(pkg != null)
            cachePackage = className.substring(pkg.getName().length()+1);
        else
            cachePackage = className;
        // import data classes for all methods' arguments and return types
        HashMap data = gateway.getDependencies(cls);
        // Dependency type mappings are merged into cacheTypes before the dependencies are
        // generated. getCacheType therefore resolves them when this class's properties are
        // written.
        cacheTypes.putAll(data);
        // import all the data types
        for (Object key : data.keySet()) {
            String elemName = (String)data.get(key);
            generate(elemName);
        }

        // load interface classes
        ArrayList superIntfClasses = new ArrayList();
        for(int i=0; i<superInterfaces.size(); i++)
            superIntfClasses.add(gateway.loadClass((String)superInterfaces.get(i)));

        // get the fields that need to be imported
        for(int i=0; i<globalFields.length; i++)
        {
            int fmod = globalFields[i].getModifiers();
            if(Modifier.isPublic(fmod))
                if(Modifier.isFinal(fmod) && Modifier.isStatic(fmod))
                    staticFinalFields.add(globalFields[i]);
                else
                    fields.add(globalFields[i]);
        }
        // get the constructor(s) that need to be imported
        for(int i=0; i<globalConstructors.length; i++)
        {
            int cttmod = globalConstructors[i].getModifiers();
            if(Modifier.isPublic(cttmod))
                constructors.add(globalConstructors[i]);
        }
        // find out if the class has changed since it was last imported
        String timestamp = gateway.upToDate(className, cachePackage);
        if(timestamp == null)
        {
            // The class stays in gateway.alreadyGenerated, so later calls in this run skip it. It
            // is only dropped from the set of classes reported as written.
            generatedClasses.remove(className);
            return generatedClasses;    // This user class is already up-to-date and does not require import
        }

        Object cacheClass = gateway.classGenerator.createEmptyClass(TypeMap.getCacheClassName(className));
        gateway.classGenerator.useProcedureBlock(cacheClass, true);
        gateway.classGenerator.createParameter(cacheClass, "IMPORTTIMESTAMP", timestamp);
        // Mark system classes if necessary
        if(JavaGateway.systemClassLevel != 0)
            gateway.classGenerator.defineSystem(cacheClass, JavaGateway.systemClassLevel);


        // classGenerator is shared across the gateway. Holding its lock from here until the import
        // keeps the methods, properties and parameters of two classes from being built at the same
        // time.
        synchronized(gateway.classGenerator)
        {
            if (cacheClass != null)    // If class was fully created proceed with the rest of code generation 
            {
            	// add super and right heritage
            	generateSuper(superName, superInterfaces, cacheClass);
            	// generate %OnNew from the public constructors
            	if (!constructors.isEmpty())
            		generateConstructorCode(cacheClass, constructors, className);
	            if (gateway.logFile != null)
	                gateway.logFile.logApi(" <<>> Imported constructor: " + cachePackage);
            }

	        // get a list of all public methods
	        Method[] allMethods = cls.getMethods();
	        Method[] dclMethods = cls.getDeclaredMethods();
	    	HashSet temp = new HashSet();
	        for(int i=0; i<dclMethods.length; i++)
	        {
	            int dclMethodsModifier = dclMethods[i].getModifiers();
	            if(Modifier.isPublic(dclMethodsModifier))
	            	temp.add(dclMethods[i].getName());
	        }
	        Object[] publicDeclaredMethods = temp.toArray();
	
	        // For each set of overloaded methods, find the most generic (should be based on args and return value)
	        for(int i=0; i<publicDeclaredMethods.length; i++)
	        {
	        	String methodName = (String)publicDeclaredMethods[i];
	            // cls.getMethods() includes inherited public methods. An overload set can
	            // therefore mix methods declared here with methods declared in supertypes.
	            ArrayList overloaded = getAllOverloads(methodName, allMethods);
	            if (overloaded.size() == 1)
	            {
	            	String cacheMethodName = resolveName(resolvedNames, methodName, cls);
	            	// generate method
	            	if(cacheClass != null && cacheMethodName != null)
	            	{
	            		generateMethod(cacheClass, cacheMethodName, (Method)overloaded.get(0), className);
	            		
	            		if(gateway.logFile != null)
		                    gateway.logFile.logApi(" <<>> Imported: " + methodName + " as " + cacheMethodName);
	            		resolvedNames.put(methodName, cacheMethodName);
	            	}
	            }
	            else
		      	{
		      		// the generated method returns a value if any overload does
		      		boolean hasReturnValue = !((Method)overloaded.get(0)).getReturnType().getName().equals("void");
		      		// The static or instance kind comes from the first overload. Any overload of
		      		// the other kind stops the whole name from being imported, because one
		      		// generated method cannot be both class and instance.
		      		boolean isStatic = Modifier.isStatic(((Method)overloaded.get(0)).getModifiers());
		      		
		      		boolean doNotGenerate = false;
		      		for(int j=1; j<overloaded.size(); j++)
		      		{
		      			Method m1 = (Method)overloaded.get(j);
		      			if(!hasReturnValue)
		      				hasReturnValue = !m1.getReturnType().getName().equals("void");
		      			if(Modifier.isStatic(m1.getModifiers()) != isStatic)
		      			{
		      				// problem static and non-static overloads
		      				if(gateway.logFile != null)
					            gateway.logFile.logApi(" <<>> WARNING: Unable to import method: " + m1.getName() + ". Unable tooverride an instance method with a class method (or viceversa)");
		      				doNotGenerate = true;
		      				break;
		      			}
		      		}
		      		if(!doNotGenerate)
		      		{
			      		// find the most generic method
			      		Method cacheMethod = getMostGeneric(overloaded, cls);
			      		// method cannot be imported if there is no "generic" method
			      		if(cacheMethod != null)
			      			// generate an overloaded method
			      			for (int j=0; j<allMethods.length; j++)
			      				if(cacheMethod.equals(allMethods[j]))
			      				{
		      	            		String cacheMethodName = resolveName(resolvedNames, methodName, cls);
		      	            		if(cacheMethodName == null)
		      	            			break;
			      					generateOverloadedMethod(cacheClass, className, cacheMethod, cacheMethodName, hasReturnValue);
			    		            if(gateway.logFile != null)
			    		                gateway.logFile.logApi(" <<>> Imported: " + methodName + " as " + cacheMethodName);
			    		            resolvedNames.put(methodName, cacheMethodName);
			      				}
		      		}
		      	}   		
            }

            // generate property code
            for(int j=0; j<fields.size(); j++)
            {
            	Field field = (Field)fields.get(j);
	            int fmod = field.getModifiers();
	            boolean isStatic = Modifier.isStatic(fmod);
	            // get the Cache name
	            String name = field.getName();
	            String cachePropertyName = TypeMap.getCachePropertyName(name);
	            // skip properties with the same name (but different case-sensitivity
	            boolean skip = false;
	            // Every field whose name differs from another only by case is skipped, including
	            // both members of such a pair. A field never matches itself, because j != k.
	            for(int k=0; k<fields.size(); k++)
	            	if(j != k && cachePropertyName.equalsIgnoreCase(TypeMap.getCachePropertyName(((Field)fields.get(k)).getName())))
	            		skip = true;
	            if(skip)
	            	continue;
	            // get the type to be used within Cache
	            String typeName = TypeMap.getCachePropertyName(field.getType().getName());
	            String cacheType = getCacheType(typeName);
		        // set methods
		        // ----------------
		        if(noGetSetterDefined(resolvedNames, "set" + cachePropertyName))
		        {
		        	if(cacheClass != null)
		        		generateSetter(cacheClass, cachePropertyName, cacheType, field.getType(), isStatic, className);
			        if(gateway.logFile != null)
			            gateway.logFile.logApi(" <<>> Generated setter for: " + cachePropertyName);
		        }
		        else
		        {
		            if(gateway.logFile != null)
		                gateway.logFile.logApi(" <<>> Skipped setter for: " + cachePropertyName);
		        }
		
		        // get methods
		        // ----------------
	        	if(noGetSetterDefined(resolvedNames, "get" + cachePropertyName))
	        	{
			        if(cacheClass != null)
			        	generateGetter(cacheClass, cachePropertyName, cacheType, isStatic, className);
			        if(gateway.logFile != null)
			            gateway.logFile.logApi (" <<>> Generated getter for: " + cachePropertyName);
	        	}
	        	else
	        	{
		            if(gateway.logFile != null)
		                gateway.logFile.logApi(" <<>> Skipped getter for: " + cachePropertyName);
	            
	        	}
            }
            
            // handle static final fields
            for(int i = 0; i<staticFinalFields.size(); i++)
	        {
            	Field field = (Field)staticFinalFields.get(i);
            	// get the Cache name
            	String name = field.getName();
            	String cachePropertyName = TypeMap.getCachePropertyName(name);
	        	// check if similar name which do not match case does not exist
	            boolean skip = false;
	            for(int k=0; k<staticFinalFields.size(); k++)
	            	if(i != k && cachePropertyName.equalsIgnoreCase(TypeMap.getCachePropertyName(((Field)staticFinalFields.get(k)).getName())))
	            	{
	            		skip = true;	// field with the same name and different cases exists, we cannot import this one
	            		break;
	            	}
	            if(skip)
	            {
  	             	if(gateway.logFile != null)
    	                gateway.logFile.logApi(" <<>> WARNING: Unable to import property: " + name + ". Property with the same name but  different case sensitivity already exists");
  	             	continue;
	            }
    	        // Such a parameter is skipped rather than truncated. Methods, by contrast, are
    	        // truncated to 31 characters in resolveName.
    	        if(cachePropertyName.length() > 31)
    	        {
    	        	if(gateway.logFile != null)
    	                gateway.logFile.logApi(" <<>> WARNING: Unable to import property: " + name + ". Property name is longer than 31 characters");
  	             	continue;
    	        }
	            // get the value of the field
	            Object fieldValue = field.get(cls);
	            String strFieldValue;
	            if(fieldValue == null)
	            	strFieldValue = "";
	            else
	            	strFieldValue = fieldValue.toString();
	            // check if it is a primitive java type
	            String valueType = field.getType().getName();
		        if(cacheClass != null)
		        {
		            // A short value is read as an Integer. Its toString text always parses this
		            // way, for example "-7" gives -7.
		            if(valueType.equals("int") || valueType.equals("short"))
		            {
		            	Integer intValue = new Integer(strFieldValue);
		            	gateway.classGenerator.createParameter(cacheClass, cachePropertyName, intValue.intValue());
		            }
		            else if(valueType.equals("boolean"))
		            {
		            	// Only the exact text "true" gives a true parameter, and every other value
		            	// gives false.
		            	if(strFieldValue.equals("true"))
	            			gateway.classGenerator.createParameter(cacheClass, cachePropertyName, true);
		            	else
	            			gateway.classGenerator.createParameter(cacheClass, cachePropertyName, false);
		            }
		            else
		            {
		            	// nullify if empty string
		            	if(strFieldValue.equals(""))
		            		strFieldValue = null;
		            	gateway.classGenerator.createParameter(cacheClass, cachePropertyName, strFieldValue);
		            }
		        }
	        }

	        // finish class generation
	        if(cacheClass != null)
	        {
	            Reader doc = (Reader)gateway.classGenerator.saveClass(cacheClass);
	            synchronized(gateway.database)
                {
	               // The database lock is separate from the classGenerator lock, so imports into
	               // the database are serialized across all generators that share it.
	               gateway.database.utilities().importClass(doc, "fr");
                }
	        }
		}
        return generatedClasses;
    }
 
    // ---------------------------------------- private methods ----------------------------------------------------

    private Method getMostGeneric(ArrayList overloadedMethods, Class rootClass) {
    	// try to find the most generic method among the overloaded method, based on the number of args
    	Method m0 = (Method)overloadedMethods.get(0);
    	// The winner is chosen in these steps. An overload with more parameters always wins. On
    	// equal counts, a value-returning overload beats a void one. If the counts are equal and
    	// both return a value, or both are void, the result is null when either method was
    	// declared outside rootClass. Otherwise the earlier winner stays.
    	int argsCount = m0.getParameterTypes().length;
    	String returnTypeName = m0.getReturnType().getName();
    	Method mostGeneric = m0;
		for(int i=1; i<overloadedMethods.size(); i++)
		{
			Method m1 = (Method)overloadedMethods.get(i);
			int argsCount1 = m1.getParameterTypes().length;
			String returnTypeName1 = m1.getReturnType().getName();
			// A method with fewer parameters than the current winner never changes the result,
			// even when one of them is inherited.
			if(argsCount1 > argsCount)
			{
				mostGeneric = m1;
				argsCount = argsCount1;
				returnTypeName = returnTypeName1;
				continue;
			}
			if(argsCount1 == argsCount && returnTypeName.equals("void") && !returnTypeName1.equals("void"))
			{
    			mostGeneric = m1;
				returnTypeName = returnTypeName1;
				continue;				
			}
			boolean bExit = false;
			if(argsCount1 == argsCount)
				if((returnTypeName.equals("void") && returnTypeName1.equals("void")) || (!returnTypeName.equals("void") && !returnTypeName1.equals("void")) )
					if(mostGeneric.getDeclaringClass() != rootClass || m1.getDeclaringClass() != rootClass)			
						bExit = true;
			if(bExit)
			{
				// do not import if at least 2 methods have same number of args
				// and (return value or no return value at all) and one of them is not declared in the root class
				mostGeneric = null;
				// A null result makes the caller skip the whole method name.
				break;
			}
		}
		return mostGeneric;
	}

	/**
	 * Collects every method in allMethods whose name is exactly methodName, in array order. This
	 * includes inherited methods and covariant bridge duplicates.
	 */
	private ArrayList getAllOverloads(String methodName, Method[] allMethods) {
		ArrayList arrayList = new ArrayList();
		for(int i=0; i<allMethods.length; i++)
			if(allMethods[i].getName().equals(methodName))
				arrayList.add(allMethods[i]);
		return arrayList;
	}

	/*
     * generateSuper -
     */
    private void generateSuper(String superName, ArrayList superInterfaces, Object cacheClass) throws Exception
    {
    	// With no superclass and no interface to inherit, the generated class derives directly
    	// from the remote proxy base. Otherwise it gets a comma list with the superclass first,
    	// for example "A,I1,I2".
    	if(superName == null && superInterfaces.isEmpty())
    	{
    		gateway.classGenerator.addSuper(cacheClass, "%Net.Remote.Proxy");
    	} else
    	{
    		// add super classes
	        String strSuper = "";
	        if(superName != null)
	           strSuper = TypeMap.getCacheClassName(superName);
	        for(int i=0; i<superInterfaces.size(); i++)
	        {
	        	if(!strSuper.equals(""))
	        		strSuper += ",";
	        	strSuper += TypeMap.getCacheClassName((String)superInterfaces.get(i));
	        }
	        gateway.classGenerator.addSuper(cacheClass, strSuper);
    	}
    }
  
		/**
		 * Appends the public constructors of className and of each superclass up to
		 * java.lang.Object into the list passed in. Recursion stops when the class name is
		 * java.lang.Object or loadClass returns null.
		 */
		private void getAllConstructors(String className, ArrayList arrayList) throws Exception
		{
			Class cls = gateway.loadClass(className);
			if(cls == null) return;
			Constructor[] currLevelConstructors = cls.getConstructors();
			for(int i=0; i<currLevelConstructors.length; i++)
				arrayList.add(currLevelConstructors[i]);
			if(cls.getName().equals(("java.lang.Object")))
				return;
			getAllConstructors(cls.getSuperclass().getName(), arrayList);
		}
		/*
     * generateConstructorCode -
     */
   private void generateConstructorCode(Object cacheClass, ArrayList constructors, String className) throws Exception
    {
        // define %OnNew() method
        Object cacheMethod = gateway.classGenerator.createMethod(cacheClass, "%OnNew");
        gateway.classGenerator.defineReturnType(cacheMethod, "%Status");
	      // get all constructors
        getAllConstructors(className, constructors);
        // the java name comes from the first constructor, the arguments from the one with most parameters
	        String javaMethodName = ((Constructor)constructors.get(0)).getName();
    	    int maxParams = 0;
        Constructor biggest = ((Constructor)constructors.get(0));
        for(int i=0; i<constructors.size(); i++)
        {
        	int currParams = ((Constructor)constructors.get(i)).getParameterTypes().length;
        	if(maxParams < currParams)
            {
        		maxParams = currParams;
        		biggest = ((Constructor)constructors.get(i));
            }
        }
        // define the arguments and the body of the constructor, based on contructors parameter types			        	
        generateParameters(cacheMethod, biggest.getParameterTypes().length + 1);
        gateway.classGenerator.defineBody(cacheMethod, generateOverloadedBody(false, true, maxParams+1, null, className, javaMethodName));
    }
    /*
     * generateOverloadedMethod -
     */
    private void generateOverloadedMethod(Object cacheClass, String className, Method method, String cacheMethodName, boolean hasReturnValue) throws Exception
    {
        // define method
        Object cacheMethod = gateway.classGenerator.createMethod(cacheClass, cacheMethodName);

        // static method ?
        int mmod = method.getModifiers();
        boolean isStatic = false;
        if(Modifier.isStatic(mmod)) {
        	isStatic = true;
            gateway.classGenerator.defineIsStatic(cacheMethod, true);
        }

        // does this method have a return value?
        String returnType = null;
        if(hasReturnValue)
        {
        	returnType = "%Library.ObjectHandle";
            gateway.classGenerator.defineReturnType(cacheMethod, returnType);
        }
        // define the arguments and the methods body.
        int argsCount = method.getParameterTypes().length;
        // A static method gets p0 as the gateway reference, so its Java arguments move to p1
        // onward.
        if(isStatic) argsCount++;
        generateParameters(cacheMethod, argsCount);
        gateway.classGenerator.defineBody(cacheMethod, generateOverloadedBody(isStatic, false, argsCount, returnType, className, method.getName()));
    }

	/*
     * generateMethod -
     */
    private void generateMethod(Object cacheClass, String cacheMethodName, Method method, String className) throws Exception
    {
        // define method
        Object cacheMethod = gateway.classGenerator.createMethod(cacheClass, cacheMethodName);

        // static method ?
        int mmod = method.getModifiers();
        boolean isStatic = false;
        if(Modifier.isStatic(mmod)) {
        	isStatic = true;
            gateway.classGenerator.defineIsStatic(cacheMethod, true);
        }

        // does this method have a return value?
        String typeName = method.getReturnType().getName();
        String returnType = null;
        if(!typeName.equals("void"))
        {
        	returnType = "%Library.ObjectHandle";
            gateway.classGenerator.defineReturnType(cacheMethod, returnType);
        }

        // define the arguments and the methods body.
        if(isStatic)
        	generateParameters(cacheMethod, method.getParameterTypes().length+1);
        else
        	generateParameters(cacheMethod, method.getParameterTypes().length);
        
        gateway.classGenerator.defineBody(cacheMethod, generateBody(isStatic, returnType, method.getParameterTypes(), className, method.getName()));
    }
 
    /*
     * resolveName - returns the Cache name for a java method, or null if it cannot be imported
     */
    private String resolveName(HashMap resolvedNames, String methodName, Class cls) throws Exception {
        // check if a method whose name differs only in case exists
		Method[] currLevelMethods = cls.getMethods();
		// The name is refused outright if any public method, inherited ones included, differs from
		// it only by case. Case-insensitive lookup would make the two indistinguishable.
		for(int i=0; i<currLevelMethods.length; i++)
			if(methodName.equalsIgnoreCase(currLevelMethods[i].getName()) && !methodName.equals(currLevelMethods[i].getName()))
			{
				if(gateway.logFile != null)
		            gateway.logFile.logApi(" <<>> WARNING: Unable to import method: " + methodName + ". Method name is longer than 31 characters and the same prefix (first 31 characters) is already used");
				return null;
			}
	        
        // get the Cache name
        String cacheMethodName = TypeMap.getCachePropertyName(methodName);
        // check for name
        if(cacheMethodName.length() > 31)
        {
        	if(gateway.logFile != null)
                gateway.logFile.logApi(" <<>> WARNING: method " + cacheMethodName + " name will be" +
                					" truncated");
        	
        	// The name is cut to its first 31 characters. A second long name with the same prefix
        	// is then refused if the prefix is already a value of resolvedNames.
        	cacheMethodName = cacheMethodName.substring(0, 31);
        	// check if the truncated name is already used
        	if(resolvedNames.containsValue(cacheMethodName))
        	{
                if(gateway.logFile != null)
                    gateway.logFile.logApi(" <<>> WARNING: Unable to import method: " + methodName + ". Method name is longer than 31 characters and the same prefix (first 31 characters) is already used");
        		return null;
        	}
        }
        else
        {
        	// A short name is refused if any name imported earlier matches it ignoring case. An
        	// exact match is refused too, but silently with no log line.
        	for (Object key : resolvedNames.keySet()) {
                String resolved = (String)resolvedNames.get(key);
                if(resolved.equalsIgnoreCase(cacheMethodName))
                {
                	if(!resolved.equals(cacheMethodName)) 
                		if(gateway.logFile != null)
			                gateway.logFile.logApi(" <<>> WARNING: Unable to import method: " + methodName +  " method with the same name, but different  case-sensitivity already exists: " + resolved);
        			return null;
                }
            }
        }
        return cacheMethodName;
    }
    
    /*
     * noGetSetterDefined - return true if a setter or a getter with the same short name was not already
     * defined.
     */
    private boolean noGetSetterDefined(HashMap resolvedNames, String getSetter)
    {
        // With an empty map this returns true whatever the length. The 31-character check only
        // runs while at least one resolved name is present.
        for (Object key : resolvedNames.keySet()) {
            String resolved = (String)resolvedNames.get(key);
            if(getSetter.equalsIgnoreCase(resolved))
            	// skip properties with the same name (but different case-sensitivity)
            	return false;
            // check for 31-char limit
            if(getSetter.length() > 31)
            	return false;
        }
		return true;
	}

	/*
     * generateSetter -
     */
    private void generateSetter(Object cacheClass, String cachePropertyName, String cacheType, Class fieldClass, boolean isStatic, String javaClassName) throws Exception
    {
        // create the method
        Object cacheMethod = gateway.classGenerator.createMethod(cacheClass, "set" + cachePropertyName);
        String[] argumentTypes, argumentNames;
        String b;
        if(isStatic)
        {
        	argumentTypes = new String[]{ "%Library.ObjectHandle", "%Library.ObjectHandle"};
        	argumentNames = new String[]{ "p0", "p1"};
        	gateway.classGenerator.defineIsStatic(cacheMethod, true);
        	// A static setter receives the gateway as p0 and the value as p1, and passes the Java
        	// class name instead of %this.
        	b = "\tDo ..%ExecuteSetter(p0,\"set" + cachePropertyName + "\",p1,\"" + javaClassName + "\"";
        }
        else
        {
        	argumentTypes = new String[]{ "%Library.ObjectHandle"};
        	argumentNames = new String[]{ "p1"};
        	b = "\tDo ..%ExecuteSetter(..Gateway,\"set" + cachePropertyName + "\",p1,%this";
        }
        // For an array field, the Java array type name, for example "[I", is passed so the value
        // can be written as that array type.
        if(fieldClass.isArray())
    		b += ",\"" + fieldClass.getName() + "\"" + ")\r\n";
        else
    		b += ")\r\n";
        
        gateway.classGenerator.defineArguments(cacheMethod, argumentTypes, argumentNames);
        gateway.classGenerator.defineBody(cacheMethod, b);
    }
        
	/*
     * generateGetter -
     */
    private void generateGetter(Object cacheClass, String cachePropertyName, String cacheType, boolean isStatic, String javaClassName) throws Exception
    {
        // create the method
        Object cacheMethod = gateway.classGenerator.createMethod(cacheClass, "get" + cachePropertyName);
    	// The getter's return type comes from getCacheType. The setter's argument is always
    	// %Library.ObjectHandle.
    	gateway.classGenerator.defineReturnType(cacheMethod, cacheType);
    	String b;
    	if(isStatic)
    	{
	        String[] argumentTypes = new String[]{ "%Library.ObjectHandle" };
	        String[] argumentNames = new String[]{ "p"};
	        gateway.classGenerator.defineArguments(cacheMethod, argumentTypes, argumentNames);
	        gateway.classGenerator.defineIsStatic(cacheMethod, true);
	        b = "\tQuit ..%ExecuteGetter(p,\"get" + cachePropertyName + "\",\"" + javaClassName + "\")\r\n";
    	}
    	else
	        b = "\tQuit ..%ExecuteGetter(..Gateway,\"get" + cachePropertyName + "\",%this)\r\n";
        gateway.classGenerator.defineBody(cacheMethod, b);    	
    }

    /*
     * generateParameters - defines cnt arguments p0..p(cnt-1) of type %Library.ObjectHandle
     */
    private void generateParameters(Object cacheMethod, int cnt) throws Exception
    {
        String[] argumentTypes = new String[cnt];
        String[] argumentNames = new String[cnt];
        boolean[] inArgsOnly = new boolean[cnt];

        // A count of zero defines no arguments at all. Every argument is p<i> of type
        // %Library.ObjectHandle and input-only.
        if (cnt != 0)
        {	
	        for(int i=0; i<cnt; i++)
	        {
	        	argumentTypes[i] = "%Library.ObjectHandle";
	            argumentNames[i] = "p" + i;;
	            inArgsOnly[i] = true;
	        }
	        gateway.classGenerator.defineArguments(cacheMethod, argumentTypes, argumentNames, inArgsOnly, null);
        }
    }

    private String generateOverloadedBody(boolean isStatic, boolean isNew, int argsCount, String returnType, String javaClassName, String javaMethodName)
    {
    	StringBuffer bodyBuffer = new StringBuffer();
        bodyBuffer.append("\t#; Corresponding Java method: " + javaMethodName + "\r\n");
        
        if(!isNew)
        	if((isStatic && argsCount <= 5) || (!isStatic && argsCount <= 4)) {
        		return generateOverloadBodyTemplate(bodyBuffer, isStatic, (returnType != null), isStatic ? argsCount-1 : argsCount, javaClassName, javaMethodName);
        	}
        // OK, more complicated case
        int startIndex = 0;
        // For a constructor or a static method, p0 is the gateway, so only p1 onward are counted
        // and sent.
        if(isNew || isStatic)
        	startIndex = 1;
        // build the expression counting the defined arguments
        String pExistsSet = "";
        // The expression counts the arguments the caller actually passed. For example, argsCount 3
        // with startIndex 1 gives "$D(p1)+$D(p2)", and with no arguments it becomes "0".
        for(int i=startIndex; i<argsCount; i++)
        	pExistsSet += "$D(p" + i + ")+";

        if(argsCount - startIndex != 0)
        	pExistsSet = pExistsSet.substring(0, pExistsSet.length() - 1);
        else
        	pExistsSet = "0";
        if(isNew)
        {
        	// %OnNew called without a gateway returns success without contacting Java.
        	bodyBuffer.append("\tQuit:'$D(p0) $$$OK\r\n");
        	bodyBuffer.append("\tSet ..Gateway=p0\r\n");
        }
        // select the gateway reference
        String pGateway;
        if(isStatic)
        {
        	pGateway = "p0";
            bodyBuffer.append("\tDo ..%PreInvoke(p0,\"" + javaClassName + "\")\r\n");
        }
        else
        {
        	pGateway = "..Gateway";
            bodyBuffer.append("\tDo ..%PreInvoke(..Gateway,%this)\r\n");
        }
        // send java method name to server
        bodyBuffer.append("\tSet x=$zobjexport(\"" + javaMethodName + "\",18)\r\n");
        // send number of actual parameters to java
        bodyBuffer.append("\tSet x=$zobjexport(" + pExistsSet + ",18)\r\n");
        // send non-null arguments to server
        for(int i=startIndex; i<argsCount; i++)
        	bodyBuffer.append("\tDo:$D(p" + i + ") ..%OverloadWrite(" + pGateway + ",p" + i + ")\r\n");
        if(returnType == null)
        {
        	if(isNew)
        	{	// special "easy" case of constructors
	            bodyBuffer.append("\tSet x=$zobjexport(\"Y3\",8)\r\n");
	            bodyBuffer.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
	           	bodyBuffer.append("\tDo:fun'=\"Y3\" ..%ProcessError(..Gateway,fun,id)\r\n");
	            bodyBuffer.append("\tDo ..%PostInvoke(" + pGateway + ")\r\n");
	            bodyBuffer.append("\tQuit $$$OK");
        	}
        	else
        	{
        		// for the void case we still have to check for exceptions
	            bodyBuffer.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");
	            bodyBuffer.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
	           	bodyBuffer.append("\tDo:fun'=\"Y1\" ..%ProcessError(" + pGateway + ",fun,id)\r\n");
        		// we also have to return changed argument array values
	        	for(int i=startIndex; i<argsCount; i++)
	        		bodyBuffer.append("\tIf $D(p" + i + ") Set:$zobjexport(17) p" + i + "=..%ReadArrayArgument(" + pGateway + ")\r\n");
	            bodyBuffer.append("\tDo ..%PostInvoke(" + pGateway + ")\r\n");
        	}
        }
        else
        {
            bodyBuffer.append("\tSet x=..%GetObject(" + pGateway + ")\r\n");
        	// we also have to return changed argument array values
        	for(int i=startIndex; i<argsCount; i++)
        		bodyBuffer.append("\tIf $D(p" + i + ") Set:$zobjexport(17) p" + i + "=..%ReadArrayArgument(" + pGateway + ")\r\n");
            bodyBuffer.append("\tDo ..%PostInvoke(" + pGateway + ")\r\n");
            bodyBuffer.append("\tQuit x\r\n");
        }
        return bodyBuffer.toString();
	}

    private String generateBody(boolean isStatic, String returnType, Class[] paramsTypes, String javaClassName, String javaMethodName)
    {
    	StringBuffer bodyBuffer = new StringBuffer();
        int argsCount = paramsTypes.length;
        bodyBuffer.append("\t#; Corresponding Java method: " + javaMethodName + "\r\n");

        // if there are at most 4 non-array arguments, generate the compressed block; otherwise, do it the hard way..
        if(argsCount <= 4)
        {
        	boolean generate = true;
        	for(int i=0; i<paramsTypes.length; i++)
        		if(paramsTypes[i].isArray())
        		{
        			generate = false;
        			break;
        		}
        	if(generate)
        		return generateBodyTemplate(bodyBuffer, isStatic, (returnType != null), argsCount, javaClassName, javaMethodName);
        }
        // OK, more complicated case
        // select the gateway reference
        String pGateway;
        int firstIndex = 0;
        if(isStatic)
        {
        	firstIndex = 1;
        	pGateway = "p0";
            bodyBuffer.append("\tDo ..%PreInvoke(p0,\"" + javaClassName + "\")\r\n");
        }
        else
        {
        	pGateway = "..Gateway";
            bodyBuffer.append("\tDo ..%PreInvoke(..Gateway,%this)\r\n");
        }
        // send java method name to server
        bodyBuffer.append("\tSet x=$zobjexport(\"" + javaMethodName + "\",18)\r\n");
        // send number of actual parameters to java (set to -1 here)
        bodyBuffer.append("\tSet x=$zobjexport(-1,18)\r\n");
        for(int i=0; i<paramsTypes.length; i++)
            // if the field is an array field, we need use write the array
            if(paramsTypes[i].isArray())
                bodyBuffer.append("\tDo ..%WriteArray(" + pGateway + ",\"" + paramsTypes[i].getName() + "\",p" + (i+firstIndex) + ")\r\n");
            else
                bodyBuffer.append("\tSet x=$zobjexport(p" + (i+firstIndex) + ",18)\r\n");
        if(returnType == null)
        {
            bodyBuffer.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");
            bodyBuffer.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
           	bodyBuffer.append("\tDo:fun'=\"Y1\" ..%ProcessError(" + pGateway + ",fun,id)\r\n");
        	// we also have to return changed argument array values
        	for(int i=0; i<paramsTypes.length; i++)
        		bodyBuffer.append("\tSet:$zobjexport(17) p" + (i+firstIndex) + "=..%ReadArrayArgument(" + pGateway + ")\r\n");
            bodyBuffer.append("\tDo ..%PostInvoke(" + pGateway + ")\r\n");
        }
        else
        {
            bodyBuffer.append("\tSet x=..%GetObject(" + pGateway + ")\r\n");
        	// we also have to return changed argument array values
        	for(int i=0; i<paramsTypes.length; i++)
        		bodyBuffer.append("\tSet:$zobjexport(17) p" + (i+firstIndex) + "=..%ReadArrayArgument(" + pGateway + ")\r\n");
            bodyBuffer.append("\tDo ..%PostInvoke(" + pGateway + ")\r\n");
            bodyBuffer.append("\tQuit x\r\n");
        }

        return bodyBuffer.toString();
	}

    /*
     * generateBodyTemplate - methods with 0-4 arguments 
     */
   private String generateBodyTemplate(StringBuffer bodyBuffer, boolean isStatic, boolean hasReturnValue, int argsCount, String javaClassName, String javaMethodName)
    {
        String p1="",p2="",p3="",p4="";
        String pFullClass="",pGateway="";
        // Static: the gateway is p0 and the class name is passed in place
        // of %this, so Java arguments start at p1. Otherwise they start at p0.
        if(isStatic)
        {
            pFullClass = "\"" + javaClassName + "\"";
        	pGateway = "p0,\"" + javaMethodName + "\"," + pFullClass;
            p1="p1"; p2="p2"; p3="p3"; p4="p4";
        }
        else
        {
        	pGateway = "..Gateway,\"" + javaMethodName + "\",%this";
            p1="p0"; p2="p1"; p3="p2"; p4="p3";
        }
        // next use a method with 0,1,2,3 or 4 arguments
        if(argsCount == 0)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit ..%Execute0R(" + pGateway + ")\r\n");
        	else
        		bodyBuffer.append("\tDo ..%Execute0(" + pGateway + ")\r\n");
        }
        else if(argsCount == 1)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit ..%Execute1R(" + pGateway + "," + p1 + ")\r\n");
        	else
        		bodyBuffer.append("\tDo ..%Execute1(" + pGateway + "," + p1 + ")\r\n");
        }
        else if(argsCount == 2)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit ..%Execute2R(" + pGateway + "," + p1 + "," + p2 + ")\r\n");
        	else
        		bodyBuffer.append("\tDo ..%Execute2(" + pGateway + "," + p1 + "," + p2 + ")\r\n");
        }
        else if(argsCount == 3)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit ..%Execute3R(" + pGateway + "," + p1 + "," + p2 + "," + p3 + ")\r\n");
        	else
        		bodyBuffer.append("\tDo ..%Execute3(" + pGateway + "," + p1 + "," + p2 + "," + p3 + ")\r\n");
        }
        else if(argsCount == 4)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit ..%Execute4R(" + pGateway + "," + p1 + "," + p2 + "," + p3 + "," + p4 + ")\r\n");
        	else
        		bodyBuffer.append("\tDo ..%Execute4(" + pGateway + "," + p1 + "," + p2 + "," + p3 + "," + p4 + ")\r\n");
        }
        return bodyBuffer.toString();
	}
   
    private String generateOverloadBodyTemplate(StringBuffer bodyBuffer, boolean isStatic, boolean hasReturnValue, int argsCount, String javaClassName, String javaMethodName)
    {
        String p1="",p2="",p3="",p4="";
        String pFullClass="",pGateway="";
        if(isStatic)
        {
            pFullClass = "\"" + javaClassName + "\"";
        	// The call's opening parenthesis is part of this prefix, and each appended line closes
        	// it.
        	pGateway = "(p0,\"" + javaMethodName + "\"," + pFullClass;
            p1="p1"; p2="p2"; p3="p3"; p4="p4";
        }
        else
        {
    		pGateway = "(..Gateway,\"" + javaMethodName + "\",%this";
            p1="p0"; p2="p1"; p3="p2"; p4="p3";
        }

        // The tests run from the highest argument position down. The first defined one picks the
        // overload with that many arguments. For example, with p0 and p1 defined, the 2-argument
        // form runs. If none are defined, the 0-argument form runs.
        if(argsCount == 4)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit:$D(" + p4 + ") ..%ExecuteOLR4" + pGateway + "," + p1 + "," + p2 + "," + p3 + "," + p4 + ")\r\n");
        	else
        		bodyBuffer.append("\tIf $D(" + p4 + ") Do ..%ExecuteOL4" + pGateway + "," + p1 + "," + p2 + "," + p3 + "," + p4 + ") Quit\r\n");
        }
        if(argsCount >= 3)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit:$D(" + p3 + ") ..%ExecuteOLR3" + pGateway + "," + p1 + "," + p2 + "," + p3 + ")\r\n");
        	else
        		bodyBuffer.append("\tIf $D(" + p3 + ") Do ..%ExecuteOL3" + pGateway + "," + p1 + "," + p2 + "," + p3 + ") Quit\r\n");
       }
        if(argsCount >= 2)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit:$D(" + p2 + ") ..%ExecuteOLR2" + pGateway + "," + p1 + "," + p2 + ")\r\n");
        	else
        		bodyBuffer.append("\tIf $D(" + p2 + ") Do ..%ExecuteOL2" + pGateway + "," + p1 + "," + p2 + ") Quit\r\n");
        }
        if(argsCount >= 1)
        {
        	if(hasReturnValue)
        		bodyBuffer.append("\tQuit:$D(" + p1 + ") ..%ExecuteOLR1" + pGateway + "," + p1 + ")\r\n");
        	else
        		bodyBuffer.append("\tIf $D(" + p1 + ") Do ..%ExecuteOL1" + pGateway + "," + p1 + ") Quit\r\n");
        }
      	if(hasReturnValue)
       		bodyBuffer.append("\tQuit ..%ExecuteOLR0" + pGateway + ")\r\n");
       	else
       		bodyBuffer.append("\tDo ..%ExecuteOL0" + pGateway + ") Quit\r\n");
        
        return bodyBuffer.toString();
	}

    /*
     * getCacheType - converts a java type name to its Cache equivalent.
     */
    private String getCacheType(String type)
    {
    	// Names beginning with "[[", meaning arrays of two or more dimensions, map to a list of
    	// objects. Any type missing from cacheTypes falls back to %Library.ObjectHandle.
    	if(type.startsWith("[["))
    		return "%Library.ListOfObjects";
    	
		String cacheType = (String)cacheTypes.get(type);
		if(cacheType == null)
			return "%Library.ObjectHandle";
		else
			return cacheType;
	}

}
