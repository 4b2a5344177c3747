/*
 * Parses a class and its superclasses once, by reflection, into the slot layout used to index its
 * instances. The constructor walks the hierarchy from the root down to the class. It checks each
 * getter annotated with CacheObjectAttribute and gives each class with annotations a slot, then
 * each of its getters a slot, in an IndexedPropertyMap. It also records their hash priorities in a
 * HashIndexCandidateList and builds a type signature that grows as the walk goes down. getInstance
 * keeps one manager per class. getIndexedProperties later calls each getter on an entity and fills
 * a TypedIndexCollection by slot.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.CacheObjectAttribute;
import com.evtania.client.caching.query.ClassStructureParsingException;
import com.evtania.client.caching.query.HashIndexCandidateList;
import com.evtania.client.caching.query.HashIndexPriority;
import com.evtania.client.caching.query.PropertyInvocationException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class IndexPropertyManager
{
    /**
     * Guards _instances, so getInstance checks and creates under one lock and each class gets at
     * most one cached manager.
     */
    private static final Object _lock = new Object();
    private static Map<Class, IndexPropertyManager> _instances
      = new HashMap<Class, IndexPropertyManager>();
    
    private static final Class<CacheObjectAttribute> _annotationClass
      = com.evtania.client.caching.query.CacheObjectAttribute.class;
        
	/**
	 * Holds a (class, priority, slot) record for each annotated class and each indexed method;
	 * getHashedProperties asks it which slots to hash.
	 */
	private HashIndexCandidateList hashIndexCandidateList = new HashIndexCandidateList();
	
	/**
	 * Class entries and method entries draw slot numbers from one counter, so slots follow the
	 * order in which the constructor adds them.
	 */
	IndexedPropertyMap propertyMap = new IndexedPropertyMap();
	
	TypeSignature _typeSignature;
	/**
	 * Each annotated class in the walk overwrites this, so it ends as the signature slot of the
	 * most derived annotated class.
	 */
	int _typeSignatureSlot;
	Class _classT;
	/**
	 * Set by any annotated class in the walk; while false, getIndexedProperties returns null.
	 */
	boolean hasIndexValues = false;
    

    /**
     * For an array class it returns right after storing the class, leaving no slots, a null type
     * signature and hasIndexValues false.
     */
    IndexPropertyManager(Class classT) throws ClassStructureParsingException
    {
        this._classT = classT;
        // Once true it stays true, so every subclass below the first annotated class is processed,
        // even if it has no annotations of its own.
        boolean annotatedClassFound = false;
        
        if (classT.isArray())
        	return;
        
        /* 
         * Class must be neither abstract nor an interface
         */
        if (Modifier.isAbstract(classT.getModifiers()) || classT.isInterface())
        {
            throw new ClassStructureParsingException(
                "A class is abstract or is an interface", classT);
        }
        TypeSignature typeSignature = new TypeSignature();
        // Priority starts as NotHashable and passes down the walk: a class without the class-level
        // annotation keeps the priority of its nearest annotated ancestor.
        HashIndexPriority priority = HashIndexPriority.NotHashable;
            
        // Order matters: getFilteredAndSortedIndexProperties passes unresolved interface and
        // abstract methods from ancestors to descendants through a field, so the root must come
        // first.
        for (Class c : getBaseTypes()) {
        	SortedMap<Method, CacheObjectAttribute> sortedIndexProperties = getFilteredAndSortedIndexProperties(c);
        	if (sortedIndexProperties.size() > 0 || isClassIndexed(c))
        		annotatedClassFound = true;
        
	        if (annotatedClassFound)
	        {
                HashIndexPriority p = getPriority(c);
                if (p != null)
                	priority = p;

                // The class slot is taken before its methods' slots. For example, A with getX and
                // getY gets A=0, getX=1, getY=2, and a subclass B with getZ then gets B=3, getZ=4.
                typeSignature.add(c, priority);
                _typeSignatureSlot = propertyMap.add(c);
                hashIndexCandidateList.add(c, priority, _typeSignatureSlot);
	            for (Entry<Method, CacheObjectAttribute> methodEntry:sortedIndexProperties.entrySet()) 
	            {
	                // A null ValueType means the return type is unsupported, and that aborts
	                // parsing of the whole class.
	                ValueType returnType = ValueType.getValueType(methodEntry.getKey().getReturnType());
	                if (returnType == null)
	                {
	                    throw new ClassStructureParsingException(
		                    "Illegal return type for index value method ReturnType=" +
	                            methodEntry.getKey().getReturnType().getName() + ";", methodEntry.getKey());
	                }
	                
	                HashIndexPriority methodPriority = methodEntry.getValue().value();
	                typeSignature.add(methodEntry.getKey(), methodPriority);
	                // Entries come from a map sorted by name, so within one class the slots follow
	                // the alphabetical order of the method names.
	                int slot = propertyMap.add(methodEntry.getKey(), returnType);
	                hashIndexCandidateList.add(c, methodPriority, slot);
	            }
                // Stores the signature built so far, covering the ancestors plus this class, under
                // this class's entry; each class entry accepts it only once.
                updateTypeSignature(c, typeSignature);
                hasIndexValues = true;
	        }
        }
        if (annotatedClassFound) 
            _typeSignature = typeSignature;
    }
    
    /**
     * Managers are built lazily; if the constructor throws, nothing is cached and the next call
     * parses the class again.
     */
    public static IndexPropertyManager getInstance(Class t) throws ClassStructureParsingException
    {
        synchronized (_lock)
        {
        	IndexPropertyManager instance = _instances.get(t);
            if (instance == null)
            {
                instance = new IndexPropertyManager(t);
                _instances.put(t, instance);
            }
            return instance;
        }
    }
    
    /**
     * Throws if entity is not an instance of the managed class, and wraps any getter failure in
     * PropertyInvocationException.
     */
    public TypedIndexCollection getIndexedProperties(Object entity)
    {
        if (!hasIndexValues)
            return null;
        
        if (!_classT.isInstance(entity))
        {
            throw new IllegalArgumentException("Cannot get index properties for that instance");
        }
        
        TypedIndexCollection properties = new TypedIndexCollection();
        properties.setHashIndexes(getHashedProperties(Constants.NUM_HASHED_PROPERTIES));
        // Keys are either method names (String) for getters or Class objects for the signature
        // slots, as added by the constructor.
        for(Object o: propertyMap.getKeys())
        {
        	if (o instanceof String) {
	            Method m = propertyMap.getMethod((String)o);
                Object result;
	            try
	            {
	                result = m.invoke(entity);
	            }
	            catch (Exception e)
	            {
	                throw new PropertyInvocationException("Can't get property " + o, e);
	            }
	            ValueType returnType = propertyMap.getReturnType((String)o);
	            int index = propertyMap.indexOf((String)o);
	            TypedIndexValue tiv = new TypedIndexValue(returnType, result);
	            properties.add(index, tiv);
	            // Hidden indexes are the slots of same-named methods in ancestors. For example,
	            // A.getX at 1 overridden by B.getX at 4 gives [1], so slots 1 and 4 both hold B's
	            // value.
	            List<Integer>hiddenIndexes = propertyMap.hiddenIndexes((String)o);
	            if (hiddenIndexes != null) {
	            	for (Integer i : hiddenIndexes)
	            		properties.add(i, tiv);
	            }
        	}
        	
        	if (o instanceof Class)
        	{
	            properties.add(propertyMap.indexOf((Class)o),
	            		propertyMap.getTypeSignature((Class)o)
	            		);
        	}
        }
        
        return properties;
    }
    
    /**
     * Delegates to the candidate list filled by the constructor, using the priorities recorded per
     * class and per method.
     */
    public int[] getHashedProperties(int numberOfHashedProperties)
    {
    	return hashIndexCandidateList.getHashedIndexes(numberOfHashedProperties);
    }
    
    public ValueType getValueType(String name)
    {
        return propertyMap.getReturnType(name);
    }

    /**
     * The name may be the getter name or its bean-style form (see
     * IndexedPropertyMap.getIndexedProperty); returns -2 when the name is unknown.
     */
    public int getSlotNumber(String name)
    {
        return propertyMap.indexOf(name);
    }
    
    private void updateTypeSignature(Class type, TypeSignature typeSignature) {
        TypedIndexValue signature = new TypedIndexValue(ValueType.TYPESIGNATURE, new TypeSignature(typeSignature));
        propertyMap.addTypeSignature(type, signature);
    }
    
    /**
     * Annotated methods from interfaces or abstract ancestor methods that no class in the walk has
     * implemented yet. It persists across the constructor's top-down calls and loses entries as
     * implementations are found.
     */
    Map<Method, CacheObjectAttribute> annotatedAbstractMethodsInTheSuperclasses = new HashMap<Method, CacheObjectAttribute>();

    /** This is a place where the filtering of public/non public indexable properties
     * happens
     */
    private SortedMap<Method, CacheObjectAttribute> getFilteredAndSortedIndexProperties(Class t) throws ClassStructureParsingException
    {
        // The comparator looks at names only, so two methods with the same name form one key and a
        // later put replaces the earlier one.
        SortedMap<Method, CacheObjectAttribute> indexMethods =
            new TreeMap<Method, CacheObjectAttribute>(
                new Comparator<Method>()
                {
                    public int compare(Method a, Method b)
                    {
                        return Collator.getInstance(Locale.US).compare(a.getName(), b.getName());
                    }
                });
        
        /* Get annotated methods onInterfaces, annotated abstract methods methods and annotated public,
         * not abstract methods */
        Map<Method, CacheObjectAttribute> methodsAnnotatedOnInterfaces = getMethodsAnnotatedOnInterfaces(t);
        Map<Method, CacheObjectAttribute> annotatedAbstractMethods = getAnnotatedAbstractMethods(t);
        Map<Method, CacheObjectAttribute> annotatedMethods = getAnnotatedMethods(t);
        
        /* Methods can be overriden. Settle this by giving precedence to the methods showing up on the class.*/
        Method[] methods = t.getMethods();
        Iterator<Entry<Method, CacheObjectAttribute>> methodOnInterfaceIt = methodsAnnotatedOnInterfaces.entrySet().iterator();
        while(methodOnInterfaceIt.hasNext())
        {
            Entry<Method, CacheObjectAttribute> methodOnInterface = methodOnInterfaceIt.next();
            for (Method classMethod : methods)
            {
                if (classMethod.getName().equals(methodOnInterface.getKey().getName())&&
                    (!Modifier.isAbstract(classMethod.getModifiers())&&(classMethod.getParameterTypes().length==0)))
                {
                    indexMethods.put(classMethod, methodOnInterface.getValue());
                    // Resolved entries are removed, so only unresolved interface methods are
                    // carried forward at the end.
                    methodOnInterfaceIt.remove();
                    break;
                }
            }
        }
        
        /* The same for abstract methods on superclasses */
        methods = t.getDeclaredMethods();
        Iterator<Entry<Method, CacheObjectAttribute>> annotatedAbstractMethodInTheSuperclassIt = annotatedAbstractMethodsInTheSuperclasses.entrySet().iterator();
        while(annotatedAbstractMethodInTheSuperclassIt.hasNext())
        {
            Entry<Method, CacheObjectAttribute> annotatedAbstractMethodInTheSuperclass = annotatedAbstractMethodInTheSuperclassIt.next();
            for (Method classMethod : methods)
            {
                if (classMethod.getName().equals(annotatedAbstractMethodInTheSuperclass.getKey().getName()))
                {
                    indexMethods.put(classMethod, annotatedAbstractMethodInTheSuperclass.getValue());
                    annotatedAbstractMethodInTheSuperclassIt.remove();
                    break;
                }
            }
        }
        
        // Unresolved interface methods and t's own annotated abstract methods become pending for
        // the next class down the walk.
        annotatedAbstractMethodsInTheSuperclasses.putAll(methodsAnnotatedOnInterfaces);
        annotatedAbstractMethodsInTheSuperclasses.putAll(annotatedAbstractMethods);
        indexMethods.putAll(annotatedMethods);
        
        return indexMethods;
    }
    
    /**
     * Returns null for unannotated methods. An annotated method must be public, non-static and
     * take no parameters, and must be declared in a public class; otherwise parsing fails.
     */
    public static CacheObjectAttribute getIndexValue(Method m) throws ClassStructureParsingException
    {
        CacheObjectAttribute annotation = m.getAnnotation(_annotationClass);
        
        if (annotation == null) 
        	return null;
        
        if (m.getParameterTypes().length !=0)
        {
            throw new ClassStructureParsingException(
                "The index value method can not have parameters", m);
        }
        int mod = m.getModifiers();
        if (!Modifier.isPublic(mod))
        {
            throw new ClassStructureParsingException(
                "The index value method must be public", m);
        }
        
        if(Modifier.isStatic(mod))
        {
            throw new ClassStructureParsingException(
                "The index can not be static", m);
        }
        
        if(!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
        {
            throw new ClassStructureParsingException(
                "The class with indexed values must be public", m);
        }
          
        return annotation;
    }
    
    /**
     * Returns false when unannotated; an annotated class must be public and not abstract. The
     * constructor only consults it for classes that have no indexed methods.
     */
    public static boolean isClassIndexed(Class clazz) throws ClassStructureParsingException
    {
    	
    	if (clazz.getAnnotation(_annotationClass) == null)
    		return false;
    	
        int mod = clazz.getModifiers();
        if (!Modifier.isPublic(mod))
        {
            throw new ClassStructureParsingException(
                "The annotated class must be public", clazz);
        }
        
        if(Modifier.isAbstract(mod))
        {
            throw new ClassStructureParsingException(
                "The annotated class can!t be abstract", clazz);
        }
        return true;

    }
    
    /**
     * Returns null when the class has no class-level annotation, which lets the constructor keep
     * the inherited priority.
     */
    private HashIndexPriority getPriority(Class c)
    {
        Annotation annotation = c.getAnnotation(_annotationClass);
        
        if (annotation == null)
        	return null;

        if (_annotationClass.isInstance(annotation))
        	return _annotationClass.cast(c.getAnnotation(_annotationClass)).value();
        
        return HashIndexPriority.NotHashable;
    }
    
    /** Finds methods annotated in the interfaces
     */
    private Map<Method, CacheObjectAttribute> getMethodsAnnotatedOnInterfaces(Class c) throws ClassStructureParsingException
    {
        Map<Method, CacheObjectAttribute> annotated = new HashMap<Method, CacheObjectAttribute>();
        if (c.isInterface())
        {
            for (Method m: c.getDeclaredMethods())
            {
            	CacheObjectAttribute annotation = getIndexValue(m);
            	if (annotation != null)
                    annotated.put(m, annotation);
            }
        }
        for(Class superInt: c.getInterfaces())
        {
            // Add parent interface's annotated methods
            annotated.putAll(getMethodsAnnotatedOnInterfaces(superInt));
        }
        return annotated;
    }

    /** Find annotated abstract methods declared on this class
     */
    private Map<Method, CacheObjectAttribute> getAnnotatedAbstractMethods(Class c) throws ClassStructureParsingException 
    {
        Map<Method, CacheObjectAttribute> annotated = new HashMap<Method, CacheObjectAttribute>();

        for(Method m: c.getDeclaredMethods())
        {
            CacheObjectAttribute value = getIndexValue(m);
            if (value != null && Modifier.isAbstract(m.getModifiers()))
            {
              annotated.put(m, value);
            }
        }
        return annotated;
    }
    
    /** Find public not abstract methods annotated
     */
    private Map<Method, CacheObjectAttribute>  getAnnotatedMethods(Class c) throws ClassStructureParsingException 
    {
    	Map<Method, CacheObjectAttribute> annotated = new HashMap<Method, CacheObjectAttribute>();

        for(Method m: c.getDeclaredMethods())
        {
            int modifiers = m.getModifiers();
            CacheObjectAttribute annotation = getIndexValue(m);
            if (annotation != null 
                && Modifier.isPublic(modifiers) 
                && !Modifier.isAbstract(modifiers))
            {
            	annotated.put(m, annotation);
            }
        }
        return annotated;
    }

    /**
     * Lists classT and its superclasses with the root first; for example, B extends A gives
     * [Object, A, B].
     */
    private List<Class> getBaseTypes()
    {
        List<Class> inheritenceHierarchy = new LinkedList<Class>();
        Class t = getClassT();
        while (t != null)
        {
            inheritenceHierarchy.add(t);
            t = t.getSuperclass();
        }
        Collections.reverse(inheritenceHierarchy);
        return inheritenceHierarchy;
    }
    
    private Class getClassT()
    {
        return this._classT;
    }
    
    public TypeSignature getTypeSignature() {
        return _typeSignature;
    }
    
    public int getTypeSignatureSlot() {
        return _typeSignatureSlot;
    }
    
    public boolean isAnnotated() {
    	return hasIndexValues;
    }
    
    /**
     * Returns only method-name keys and skips the Class keys of signature slots; names appear as
     * declared, for example getPrice.
     */
    public Set<String> getIndexedProperties() {
        Set<String> props = new HashSet<String>();
        for (Object prop : propertyMap._map.keySet()) {
            if (prop instanceof String) props.add((String)prop);
        }
        return props;
    }

  }
