/*
 * Rewrites a native-query predicate, and optionally its comparator, so that each subject field
 * they read is first filled from an NQueryDataObjectProxy held in a synthetic field of the subject
 * object. registerPredicate reads the class files of the predicate and of the subject's whole
 * superclass chain, then makes ASM analysis passes. PredicateAnalizer, running on
 * CodeAnalyzerAdapter's stack model, traces which subject methods and fields the typed match
 * method uses and rejects uses it cannot handle. SubjectFieldAccessAnalizer then checks that each
 * subject method called is a plain getter of one field of this. If both pass,
 * PredicateSubjectTransformer adds the proxy field, entry checks and accessor methods to the
 * subject classes, ReferringVarsTransformer swaps direct field reads in the predicate for those
 * accessors, and each rewritten class is defined in this loader. All passes share one
 * PredicateSubjectAnalysisDataContainer, so the analysis must finish before any rewriting starts.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import static org.objectweb.asm.Opcodes.*;

/**
 * Acts as the class loader for the rewritten subject, predicate and comparator classes:
 * defineClass places them here, and getSyntheticProxyField reaches the subject through loadClass,
 * which finds a class already defined by this loader before asking a parent. The fields hold the
 * state of the latest registerPredicate call.
 */
public class NQLoader extends ClassLoader implements INqLoader {
    /**
     * Location of the predicate's class file; when none is found, registration stops before any
     * analysis.
     */
    private URL _predicateClassURL;
    /**
     * True once the predicate passed both access analyses; only then is any class rewritten.
     */
    private boolean _predicateOptimized;
    /**
     * True when the comparator was analysed and accepted, and also when there is no comparator;
     * false when a comparator exists but the predicate did not qualify or the comparator could not
     * be read or analysed. Early returns in registerPredicate leave it as it was.
     */
    private boolean _comparatorOptimized;
    /**
     * Shared analysis state of the current registration; it is still null until registerPredicate
     * passes the location check, and every public getter below reads it.
     */
    private PredicateSubjectAnalysisDataContainer _predicateAnalysisDataContainer;

    /**
     * Analyses the predicate and comparator and, when they allow it, rewrites and defines the
     * subject hierarchy, then the predicate, then the comparator. Each early return leaves
     * _predicateOptimized as it was, which is false on a new instance.
     */
    public void registerPredicate(JODBOperationContext context, final Predicate predicate, Comparator comparator) throws IOException {
        final Class predicateClass = predicate.getClass();
        _predicateClassURL = getClassLocation(predicateClass);
        if (_predicateClassURL == null) {
            return;
        }
        // A fresh container per registration; it carries the session so the nested visitors can
        // fetch class descriptors.
        _predicateAnalysisDataContainer = new PredicateSubjectAnalysisDataContainer();
        _predicateAnalysisDataContainer._session = context.getSession();
        _predicateAnalysisDataContainer._predicateClass = predicate.getClass();
        // getMethods returns public methods including inherited ones; only a one-parameter match
        // whose parameter is not Object is taken as the typed entry point, so a match(Object) is
        // skipped.
        Method[] methods = predicateClass.getMethods();
        Method predicateMethod = null;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("match")) {
                Class[] types = methods[i].getParameterTypes();
                if (types.length == 1 && !types[0].getName().equals("java.lang.Object")) {
                    // A second qualifying match would make the subject type ambiguous, so
                    // registration fails with an exception.
                    if (predicateMethod != null) {
                        throw new JodbIOException("Illegal predicate type");
                    }
                    _predicateAnalysisDataContainer._predicateSubjectClass = types[0];
                    predicateMethod = methods[i];
                    // Maps the subject class and each superclass to its class bytes. An I/O error
                    // while reading them propagates out of registerPredicate, unlike the predicate
                    // read below, which is caught.
                    _predicateAnalysisDataContainer._predicateSubjectBytecode = getHierachyLocationsForClass(_predicateAnalysisDataContainer._predicateSubjectClass);
                }
            }
        }
        // Also reached when no qualifying match method exists, since the map is then never set.
        if (_predicateAnalysisDataContainer._predicateSubjectBytecode == null) {
            return; //no prediacate subject !? , no optimization
        }
        extractAllFieldsForClass(_predicateAnalysisDataContainer._predicateSubjectClass, _predicateAnalysisDataContainer._cumulativeFieldsNames);
        byte[] predicateBinary;
        try {
            // The predicate's bytes are kept because the same bytes are read again by
            // resolvePredicate.
            predicateBinary = getBinaryForClass(_predicateClassURL);
            if (predicateBinary == null) {
                return; //can't open predicate !?
            }
            // The descriptor supplies the hierarchy type list and the index lookups used by every
            // later step.
            _predicateAnalysisDataContainer._predicateSubjectClassDescriptor = context.getSession().getDescriptorForClass(_predicateAnalysisDataContainer._predicateSubjectClass);
            // Analysis pass only: the visitor's class output is discarded and only the container
            // is filled.
            _predicateOptimized = accessAnalize(predicateBinary, predicateMethod, _predicateAnalysisDataContainer);
        } catch (IOException e) {
            e.printStackTrace();
            return;  //can't analize predicate, no optimization
        }
        byte[] comparatorBinary = null;
        Method comparatorMethod = null;
        // The comparator is examined only when the predicate qualified. Its analysis fills the
        // same container, so fields it reads also get accessors, and the subject's getter check
        // runs again over the methods both of them call.
        if (_predicateOptimized && comparator != null) {
            final Class comparatorClass = comparator.getClass();
            URL comparatorUrl = getClassLocation(comparatorClass);
            try {
                // A comparator that cannot be found or analysed stays unoptimised; the predicate
                // is still rewritten below.
                comparatorBinary = comparatorUrl == null ? null : getBinaryForClass(comparatorUrl);
                if (comparatorBinary != null) {
                    // getMethod needs the exact parameter types, so a comparator that declares
                    // only compare(Object, Object) throws NoSuchMethodException here and is left
                    // unoptimised.
                    comparatorMethod = comparatorClass.getMethod("compare", _predicateAnalysisDataContainer._predicateSubjectClass, _predicateAnalysisDataContainer._predicateSubjectClass);
                    _comparatorOptimized = accessAnalize(comparatorBinary, comparatorMethod, _predicateAnalysisDataContainer);
                } else {
                    _comparatorOptimized = false; // can't open comparator. no optimization
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                _comparatorOptimized = false;  //can't analize comparator, no optimization
            }
        } else {
            // Without a comparator there is nothing to rewrite, which counts as optimised; an
            // existing comparator next to an unqualified predicate is not optimised.
            _comparatorOptimized = comparator == null;
        }
        // Order matters: resolveSubjectClasses generates the accessor methods and fills
        // _syntheticReferringMethods, which resolvePredicate needs to replace the predicate's
        // direct field reads.
        if (_predicateOptimized) {
            resolveSubjectClasses(_predicateAnalysisDataContainer);
            resolvePredicate(predicateBinary, predicateClass.getName(), predicateMethod, _predicateAnalysisDataContainer);
            // With a non-null comparator this condition implies that comparatorBinary and
            // comparatorMethod were both set above.
            if (_comparatorOptimized && comparator != null) {
                resolvePredicate(comparatorBinary, comparator.getClass().getName(), comparatorMethod, _predicateAnalysisDataContainer);
            }
        }
    }

    /**
     * Maps the binary name of clazz and of each superclass up to java.lang.Object to its
     * class-file bytes. If any class in the chain has no location, the whole result is null.
     */
    private HashMap<String, byte[]> getHierachyLocationsForClass(Class clazz) throws IOException {
        HashMap<String, byte[]> result = new HashMap<String, byte[]>();
        do {
            URL url = getClassLocation(clazz);
            if (url == null) {
                return null; //no class !?, no optimization
            }
            byte[] binary = getBinaryForClass(url);
            if (binary == null) {
                return null; //no class !?, no optimization
            }
            result.put(clazz.getName(), binary);
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        return result;
    }

    /**
     * Returns the public proxy field of the rewritten subject class, resolved on first use and
     * cached in the container; synchronized so concurrent first calls share one lookup. It needs a
     * registration that rewrote the subject classes, and any failure surfaces as JodbIOException.
     */
    public synchronized Field getSyntheticProxyField() throws IOException {
        if (_predicateAnalysisDataContainer._syntheticProxyField == null) {
            try {
                // Because resolveSubjectClasses defined the subject in this loader, loadClass
                // returns the rewritten class, which carries the synthetic field.
                Class transformedClass = loadClass(_predicateAnalysisDataContainer._predicateSubjectClass.getName());
                _predicateAnalysisDataContainer._syntheticProxyField = transformedClass.getField(_predicateAnalysisDataContainer._syntheticProxyFieldName);
            }
            catch (Exception e) {
                throw new JodbIOException(e);
            }
        }
        return _predicateAnalysisDataContainer._syntheticProxyField;
    }

    /**
     * Needs a prior registration that got past the location check, as the container is created
     * only there.
     */
    public Class getPredicateSubjectClass() {
        return _predicateAnalysisDataContainer._predicateSubjectClass;
    }

    /**
     * Picks the proxy field name, then rewrites and defines each hierarchy class from the highest
     * recorded index down to index 0, storing each result for the caller.
     */
    private void resolveSubjectClasses(PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
        String syntheticProxyFieldName = "_$$$synthProxy";
        String syntheticProxyFieldNameBase = syntheticProxyFieldName;
        int modifCounter = 0;
        while (predicateAnalysisDataContainer._cumulativeFieldsNames.get(syntheticProxyFieldName) != null) {
            syntheticProxyFieldName = syntheticProxyFieldNameBase + modifCounter;
            modifCounter++;
        }
        predicateAnalysisDataContainer._syntheticProxyFieldName = syntheticProxyFieldName;
        // Hierarchy class names by index, as given by the subject descriptor;
        // getHierarchyTypeIndex returns positions in this same list.
        String[] types = predicateAnalysisDataContainer._predicateSubjectClassDescriptor.getTypes();
        // MAX_VALUE means no analysis step recorded a class, so only the class at index 0 is
        // rewritten.
        if (predicateAnalysisDataContainer._lowestClassInHieratchyToModify == Integer.MAX_VALUE) {
            predicateAnalysisDataContainer._lowestClassInHieratchyToModify = 0;
        }
        String typeForProxyEmbeding = types[predicateAnalysisDataContainer._lowestClassInHieratchyToModify];
        // Replaced on each call; keyed by class name so every rewritten subject class can be
        // handed out.
        predicateAnalysisDataContainer._transformedQueryBytecode._subjectBytecode = new HashMap();
        for (int i = predicateAnalysisDataContainer._lowestClassInHieratchyToModify; i >= 0; i--) {
            String className = types[i];
            // The proxy field goes only into the class at the highest recorded index.
            byte[] transformedSubjectClass = transformSubjectClass(
                    className,
                    className.equals(typeForProxyEmbeding)
                    , predicateAnalysisDataContainer);
            // A loader cannot define the same class name twice, so this may run only once per
            // instance.
            defineClass(className, transformedSubjectClass, 0, transformedSubjectClass.length);
            predicateAnalysisDataContainer._transformedQueryBytecode._subjectBytecode.put(className, transformedSubjectClass);
        }
    }

    /**
     * Rewrites one hierarchy class from its original bytes. COMPUTE_FRAMES and COMPUTE_MAXS make
     * ASM recompute stack map frames and limits around the inserted branches, and EXPAND_FRAMES
     * delivers uncompressed frames, which OpcodeAnalyzerAdapter.visitFrame requires.
     */
    private byte[] transformSubjectClass(String className, boolean embedProxy, PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
        ClassReader cr = new ClassReader(predicateAnalysisDataContainer._predicateSubjectBytecode.get(className));
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        PredicateSubjectTransformer cv = new PredicateSubjectTransformer(cw, className, predicateAnalysisDataContainer, embedProxy);
        cr.accept(cv, ClassReader.EXPAND_FRAMES);
        return cw.toByteArray();
    }

    /**
     * Runs PredicateAnalizer in analysis mode over a predicate or comparator class and keeps it in
     * the container. Returns false when any of its methods reads the outer-instance field or the
     * typed method uses the subject in a way the extractor rejects; otherwise the outcome depends
     * on the subject methods it calls.
     */
    private boolean accessAnalize(byte[] predicateBytecode, Method predicateMethod, PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
        ClassReader cr = new ClassReader(predicateBytecode);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        PredicateAnalizer cv = predicateAnalysisDataContainer._predicateAnalizer = new PredicateAnalizer(cw, predicateMethod, predicateAnalysisDataContainer);
        cr.accept(cv, ClassReader.EXPAND_FRAMES);
        if (cv.isNotEligible()) {
            return false;
        }
        return analizePredicateSubjectAccessFields(predicateAnalysisDataContainer);
    }

    /**
     * Second pass over the same bytes with transformation on: direct subject field reads in the
     * typed method become accessor calls, and the result is defined in this loader under the
     * original class name.
     */
    private void resolvePredicate(byte[] predicateBytecode, String predicateClassName, Method predicateMethod, PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
        ClassReader cr = new ClassReader(predicateBytecode);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        PredicateAnalizer cv = new PredicateAnalizer(cw, predicateMethod, predicateAnalysisDataContainer);
        cv.enableTransformation(true);
        cr.accept(cv, ClassReader.EXPAND_FRAMES);
        byte[] transformedPredicateBytecode = cw.toByteArray();
        defineClass(predicateClassName, transformedPredicateBytecode, 0, transformedPredicateBytecode.length);
        predicateAnalysisDataContainer._transformedQueryBytecode._predicateBytecode = transformedPredicateBytecode;
    }

    /**
     * Scans hierarchy classes from index 0 upward, checking each declared method whose name and
     * descriptor are among those the predicate calls. Each class holding such methods raises
     * _lowestClassInHieratchyToModify to its index and is recorded for transformation. Returns
     * false as soon as any complex method has been found, and true otherwise, including when no
     * method was called.
     */
    private boolean analizePredicateSubjectAccessFields(PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
        String[] predicateHierarchy = predicateAnalysisDataContainer._predicateSubjectClassDescriptor.getTypes();
        int i = 0;
        SubjectFieldAccessAnalizer predicateSubjectFieldAccessAnalizer;
        // The loop ends when the hierarchy is exhausted or when the method count of the class just
        // scanned reaches the number of registered methods; that count is per class, not a running
        // total.
        for (int totalMethodsVerified = 0; i < predicateHierarchy.length && totalMethodsVerified < predicateAnalysisDataContainer._referringMethods.size(); totalMethodsVerified = predicateSubjectFieldAccessAnalizer._totalMethodsAnalized, i++) {
            String nextClass = predicateHierarchy[i];
            // Original bytes are read; the writer output is discarded, as this pass only fills the
            // container.
            byte[] bytecode = predicateAnalysisDataContainer._predicateSubjectBytecode.get(nextClass);
            ClassReader cr = new ClassReader(bytecode);
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
            predicateSubjectFieldAccessAnalizer = new SubjectFieldAccessAnalizer(cw, nextClass, predicateAnalysisDataContainer);
            cr.accept(predicateSubjectFieldAccessAnalizer, ClassReader.EXPAND_FRAMES);
            if (predicateSubjectFieldAccessAnalizer._totalMethodsAnalized > 0) {
                // For example, when the classes at indexes 0 and 2 both declare called methods,
                // the field ends as 2.
                int currentHierarchyIndex = predicateAnalysisDataContainer._predicateSubjectClassDescriptor.getHierarchyTypeIndex(nextClass);
                predicateAnalysisDataContainer._lowestClassInHieratchyToModify = predicateAnalysisDataContainer._lowestClassInHieratchyToModify == Integer.MAX_VALUE ? currentHierarchyIndex : Math.max(predicateAnalysisDataContainer._lowestClassInHieratchyToModify, currentHierarchyIndex);
                predicateAnalysisDataContainer._classesForTransformation.put(nextClass, null);
            }
            // The list covers every class scanned so far, so one complex method anywhere rejects
            // the whole subject.
            if (predicateAnalysisDataContainer._complexMethods.size() > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isComparatorOptimized() {
        return _comparatorOptimized;
    }

    public boolean isPredicateOptimized() {
        return _predicateOptimized;
    }

    /**
     * Puts each declared field name of clazz, of its interfaces and of its superclasses into
     * result as a key, recursing until getSuperclass returns null; a name met more than once
     * collapses into one key.
     */
    private void extractAllFieldsForClass(Class clazz, HashMap<String, String> result) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            result.put(fields[i].getName(), null);
        }
        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            extractAllFieldsForClass(interfaces[i], result);
        }
        Class superClass = clazz.getSuperclass();
        if (superClass == null) {
            return;
        }
        extractAllFieldsForClass(superClass, result);
    }

    /**
     * Reads the whole stream into memory in 2048-byte chunks and closes it in finally, even when
     * reading fails. An empty resource gives an empty array, not null.
     */
    private byte[] getBinaryForClass(URL url) throws IOException {
        InputStream inputStream = url.openStream();
        try {
            byte[] cache = new byte[2048];
            int read;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((read = inputStream.read(cache)) >= 0) {
                byteArrayOutputStream.write(cache, 0, read);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Yields the field id recorded for each method called on the subject, including the generated
     * accessors. The same id appears once per method that reads it, and a method for which no
     * field was recorded yields null.
     */
    public Iterator<Integer> getAccessedPredicateSubjectFields() {
        return _predicateAnalysisDataContainer._referringMethods.values().iterator();
    }

    /**
     * Key for a method regardless of its class: name and descriptor joined by a NUL character,
     * such as getAge, NUL, ()I. Because the owner is left out, same-named methods in different
     * hierarchy classes share one key.
     */
    private static String composeReferringMethodId(String name, String desc) {
        return name + '\0' + desc;
    }

    /**
     * Same scheme with the owner's internal name in front.
     */
    private static String composeFieldId(String owner, String name, String desc) {
        return owner + '\0' + name + '\0' + desc;
    }

    /**
     * Finds a URL from which the class file of clazz can be read. A file code source is turned
     * into a class-file URL: file:/lib/app.jar becomes jar:file:/lib/app.jar!/com/x/Y.class, and
     * the directory file:/classes/ resolves to file:/classes/com/x/Y.class. Other code source URLs
     * are returned unchanged; without one, the class's loader, or the system loader, is asked for
     * the resource.
     */
    public static URL getClassLocation(Class clazz) {
        URL result = null;
        // Resource path form: com.x.Y becomes com/x/Y.class, and a nested class keeps its $ name.
        final String clsAsResource = clazz.getName().replace('.', '/') + ".class";

        final ProtectionDomain pd = clazz.getProtectionDomain();
        if (pd != null) {
            final CodeSource cs = pd.getCodeSource();
            if (cs != null) {
                result = cs.getLocation();
            }
            if (result != null) {
                if ("file".equals(result.getProtocol())) {
                    try {
                        if (result.toExternalForm().endsWith(".jar") ||
                                result.toExternalForm().endsWith(".zip")) {
                            result = new URL("jar:".concat(result.toExternalForm())
                                    .concat("!/").concat(clsAsResource));
                        } else
                        if (new File(result.toURI()).isDirectory()) {
                            result = new URL(result, clsAsResource);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // getClassLoader returns null for bootstrap classes such as java.lang.Object, hence the
        // system-resource fallback.
        if (result == null) {
            final ClassLoader clsLoader = clazz.getClassLoader();
            result = clsLoader != null ?
                    clsLoader.getResource(clsAsResource) :
                    ClassLoader.getSystemResource(clsAsResource);
        }

        return result;
    }

    /**
     * Its parts are set only by the rewriting steps, which run only when the predicate qualified.
     */
    public QueryBytecode getTransformedQueryBytecode() {
        return _predicateAnalysisDataContainer._transformedQueryBytecode;
    }

    /**
     * Mutable state shared by every visitor of one registration; the analysis passes fill it and
     * the rewriting passes read it.
     */
    private static class PredicateSubjectAnalysisDataContainer {
        JODBSession _session;
        /**
         * Descriptors of subject methods found complex; any entry makes
         * analizePredicateSubjectAccessFields return false.
         */
        Vector<String> _complexMethods = new Vector<String>();
        /**
         * Key from composeReferringMethodId for each subject method the predicate calls, mapped to
         * the id of the field it returns. The value stays null until SubjectFieldAccessAnalizer
         * sees the method's first qualifying read; generated accessors are added with their field
         * id.
         */
        HashMap<String, Integer> _referringMethods = new HashMap<String, Integer>();
        /**
         * Field name to the generated accessor that replaces direct reads of that field in the
         * predicate.
         */
        HashMap<String, org.objectweb.asm.commons.Method> _syntheticReferringMethods = new HashMap<String, org.objectweb.asm.commons.Method>();

        /**
         * Field name to declaring class type for each primitive or String subject field the
         * predicate reads directly. Keyed by name alone, so same-named fields in two hierarchy
         * classes keep only the owner seen last.
         */
        HashMap<String, Type> _directFieldsAccess = new HashMap<String, Type>();
        /**
         * Binary class name to original class-file bytes for the subject and all its superclasses.
         */
        HashMap<String, byte[]> _predicateSubjectBytecode;
        HashMap<String, String> _classesForTransformation = new HashMap<String, String>();
        Class _predicateSubjectClass;
        JODBSession.ClassDescriptor _predicateSubjectClassDescriptor;
        Class _predicateClass;
        /**
         * Highest hierarchy index of any class that must be rewritten. Integer.MAX_VALUE means
         * none recorded yet, so the first update replaces it outright instead of taking the
         * maximum.
         */
        int _lowestClassInHieratchyToModify = Integer.MAX_VALUE;
        HashMap<String, String> _cumulativeFieldsNames = new HashMap<String, String>();
        Class _transformedPredicate;
        /**
         * Cache for getSyntheticProxyField.
         */
        Field _syntheticProxyField;
        /**
         * Set by resolveSubjectClasses before any subject class is rewritten, and read by every
         * emitted proxy access.
         */
        String _syntheticProxyFieldName;
        /**
         * Analyzer of the most recent accessAnalize call.
         */
        PredicateAnalizer _predicateAnalizer;
        /**
         * Collects the rewritten bytes handed out by getTransformedQueryBytecode.
         */
        QueryBytecode _transformedQueryBytecode = new QueryBytecode();
    }

    /**
     * Rewrites one class of the subject hierarchy: optionally adds the public proxy field, inserts
     * the proxy check at the start of each method registered with a field id, and finally appends
     * accessor methods for the directly read fields that this class declares.
     */
    private static class PredicateSubjectTransformer extends ClassAdapter implements Opcodes {
        PredicateSubjectAnalysisDataContainer _subjectAnalysisDataContainer;
        String _internalClassName;
        /**
         * Cleared once the proxy field is emitted, so it is added at most once.
         */
        boolean _addSyntheticProxy;

        public PredicateSubjectTransformer(ClassVisitor cv, String className, PredicateSubjectAnalysisDataContainer predicateSubjectAnalysisDataContainer, boolean addSyntheticProxy) {
            super(cv);
            _subjectAnalysisDataContainer = predicateSubjectAnalysisDataContainer;
            _addSyntheticProxy = addSyntheticProxy;
            // ASM works with internal names such as com/x/Y.
            _internalClassName = className.replace('.', '/');
        }


        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
            // The proxy field is emitted once, ahead of the first original field, or in visitEnd
            // when the class declares none. It is public so that Class.getField can find it.
            if (_addSyntheticProxy) {
                //add synthetic proxy field
                super.visitField(ACC_PUBLIC, _subjectAnalysisDataContainer._syntheticProxyFieldName, Type.getDescriptor(NQueryDataObjectProxy.class), null, null).visitEnd();
                _addSyntheticProxy = false;
            }
            return super.visitField(access, name, desc, signature, value);
        }

        /**
         * Wraps a method only when the analysis recorded a field id for its name and descriptor; a
         * method with a null id is copied unchanged.
         */
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
            Integer fieldId = _subjectAnalysisDataContainer._referringMethods.get(composeReferringMethodId(name, desc));
            if (fieldId != null) {
                visitor = new ReferringMethodTransformer(visitor, access, name, desc, fieldId);
            }
            return visitor;
        }

        /**
         * Runs after every original member has been visited, so the accessors are appended as new
         * methods and do not pass through visitMethod's wrapping. A ClassNotFoundException from a
         * descriptor lookup is rethrown unchecked because visitEnd cannot declare it.
         */
        @Override
        public void visitEnd() {
            if (_addSyntheticProxy) {
                super.visitField(ACC_PUBLIC, _subjectAnalysisDataContainer._syntheticProxyFieldName, Type.getDescriptor(NQueryDataObjectProxy.class), null, null).visitEnd();
            }
            try {
                addVarAccessDelegators();
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            super.visitEnd();
        }

        /**
         * Emits, at the current position: if (!this.proxy.isFieldRequested(id)) this.field =
         * this.proxy.getValue_T(id), where T is the simple name of the field type. An int field
         * thus calls getValue_int with descriptor (I)I, and a String field calls getValue_String
         * with (I)Ljava/lang/String;.
         */
        private void writeVarInitCondition(MethodVisitor mv, int referringFieldId, String fieldName, Class typeClass) {
            mv.visitVarInsn(ALOAD, 0);//ALOAD - self
            mv.visitFieldInsn(GETFIELD, _internalClassName, _subjectAnalysisDataContainer._syntheticProxyFieldName, "Lcom/zalvito/jodb/core/query/NQueryDataObjectProxy;");
            // An Integer constant is emitted as an int, matching the (I) parameter.
            mv.visitLdcInsn(referringFieldId);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/zalvito/jodb/core/query/NQueryDataObjectProxy", "isFieldRequested", "(I)Z");
            Label skipLabel = new Label();
            // A non-zero result jumps past the load, leaving the field as it is.
            mv.visitJumpInsn(IFNE, skipLabel);
            Label bodyLabel = new Label();
            mv.visitLabel(bodyLabel);

            //we going to retrive value from synthetic proxy field
            mv.visitVarInsn(ALOAD, 0);//ALOAD - self

            // The first this stays below as the target of PUTFIELD; this one is consumed by the
            // GETFIELD of the proxy.
            mv.visitVarInsn(ALOAD, 0);//ALOAD - self
            mv.visitFieldInsn(GETFIELD, _internalClassName, _subjectAnalysisDataContainer._syntheticProxyFieldName, "Lcom/zalvito/jodb/core/query/NQueryDataObjectProxy;");
            mv.visitLdcInsn(referringFieldId);
            Type type;
            type = Type.getType(typeClass);
            String getMethodSuffix = typeClass.getName();
            int lastDotIndx = getMethodSuffix.lastIndexOf('.');
            if (lastDotIndx >= 0) {
                getMethodSuffix = getMethodSuffix.substring(lastDotIndx + 1);
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/zalvito/jodb/core/query/NQueryDataObjectProxy", "getValue_" + getMethodSuffix, "(I)" + type.getDescriptor());
            // Stores into the field by its own name and type, with this class as owner.
            mv.visitFieldInsn(PUTFIELD, _internalClassName, fieldName, type.getDescriptor());

            mv.visitLabel(skipLabel);
        }

        /**
         * Emits return this.field. The return opcode follows the field type: ARETURN for
         * references, LRETURN, DRETURN or FRETURN for long, double and float, and IRETURN for int
         * and the int-like boolean, byte, char and short.
         */
        private void writeReturn(MethodVisitor mv, Field field) {
            Label startLabel = new Label();
            mv.visitLabel(startLabel);
            Type declaringClassType = Type.getType(field.getDeclaringClass());
            Class fieldTypeClass = field.getType();
            int returnOpcode = -1;
            if (!fieldTypeClass.isPrimitive()) {
                returnOpcode = Opcodes.ARETURN;
            }
            else {
                try {
                    PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION primitives_enumeration = PrimitiveJavaTypesUtil.getEnumeratedType(fieldTypeClass.getName());
                    switch (primitives_enumeration) {

                        case _long:
                            returnOpcode = Opcodes.LRETURN;
                            break;
                        case _double:
                            returnOpcode = Opcodes.DRETURN;
                            break;
                        case _float:
                            returnOpcode = Opcodes.FRETURN;
                            break;
                        default:
                            returnOpcode = Opcodes.IRETURN;
                    }
                } catch (JodbIOException e) {
                    e.printStackTrace();
                }
            }
            Type type = Type.getType(field.getType());
            mv.visitVarInsn(ALOAD, 0);//ALOAD - self
            // The owner is the field's declaring class as reported by reflection.
            mv.visitFieldInsn(GETFIELD, declaringClassType.getInternalName(), field.getName(), type.getDescriptor());
            mv.visitInsn(returnOpcode);
            mv.visitEnd();
            Label endLabel = new Label();
            mv.visitLabel(endLabel);
            mv.visitLocalVariable("this", declaringClassType.getDescriptor(), null, startLabel, endLabel, 0);
            // The class writer uses COMPUTE_MAXS, so ASM ignores these values and computes its
            // own.
            mv.visitMaxs(3, 1);
            mv.visitEnd();

        }

        /**
         * For each field the predicate reads directly, builds in the class that declares it a
         * public no-argument method that runs the same proxy check as the wrapped methods and then
         * returns the field. Each accessor is registered in _referringMethods under the field's id
         * and in _syntheticReferringMethods under the field name, which ReferringVarsTransformer
         * reads next.
         */
        private void addVarAccessDelegators() throws ClassNotFoundException {
            Iterator<String> keys = _subjectAnalysisDataContainer._directFieldsAccess.keySet().iterator();
            JODBSession.ClassDescriptor subjectClassDescriptor = _subjectAnalysisDataContainer._predicateSubjectClassDescriptor;
            while (keys.hasNext()) {
                String nextVar = keys.next();
                Type owner = _subjectAnalysisDataContainer._directFieldsAccess.get(nextVar);
                // Looked up before the owner test below, so every recorded owner must resolve,
                // even those this class skips.
                JODBSession.ClassDescriptor ownerClassDescriptor = _subjectAnalysisDataContainer._session.getDescriptorForClass(owner.getClassName());
                if (!owner.getInternalName().equals(_internalClassName)) {
                    continue;//field is declared in another class of the hierarchy
                }
                // For field age the accessor is named _synthAcc$$$age, and then _synthAcc$$$age0,
                // _synthAcc$$$age1 and so on while the subject descriptor already reports a method
                // with the tried name.
                String methodNameBase = "_synthAcc$$$" + nextVar;
                String methodName = methodNameBase;
                int counter = 0;
                while (subjectClassDescriptor.getMethodForName(methodName) != null) {
                    methodName = methodNameBase + counter;
                    counter++;
                }
                Field field = ownerClassDescriptor.getFieldForName(nextVar);
                Type returnType = Type.getType(field.getType());
                org.objectweb.asm.commons.Method method = new org.objectweb.asm.commons.Method(methodName, returnType, new Type[0]);
                //access method creation -> method entry
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, methodName, method.getDescriptor(), null, null);
                int fieldId = ownerClassDescriptor.getFieldIDForName(nextVar);

                //add var init check
                writeVarInitCondition(mv, fieldId, nextVar, field.getType());

                writeReturn(mv, field);//GETFIELD sources for the method
                // Registering the id lets getAccessedPredicateSubjectFields report the field
                // through the accessor as well.
                _subjectAnalysisDataContainer._referringMethods.put(composeReferringMethodId(methodName, method.getDescriptor()), fieldId);
                _subjectAnalysisDataContainer._syntheticReferringMethods.put(nextVar, method);
            }
        }

        /**
         * Inserts the proxy check at the start of a subject getter, so that when the proxy reports
         * the field as not requested, the field is filled before the original body reads it.
         */
        class ReferringMethodTransformer extends AdviceAdapter {
            String _methodId;
            String _fieldName;

            public ReferringMethodTransformer(MethodVisitor mv, int access, String name, String desc, int accessedFieldId) {
                super(mv, access, name, desc);
                _methodId = composeReferringMethodId(name, desc);
                // The field is found by id through the subject descriptor; only its name is kept
                // here.
                Field field = _subjectAnalysisDataContainer._predicateSubjectClassDescriptor.getFieldForID(accessedFieldId, null);
                _fieldName = field.getName();
            }


            /**
             * AdviceAdapter calls this at method entry, which for a constructor is after the
             * superclass constructor call.
             */
            @Override
            protected void onMethodEnter() {
                int referringFieldId = _subjectAnalysisDataContainer._referringMethods.get(_methodId);
                Field field = _subjectAnalysisDataContainer._predicateSubjectClassDescriptor.getFieldForID(referringFieldId, null);
                Class typeClass = field.getType();
                writeVarInitCondition(mv, referringFieldId, _fieldName, typeClass);
            }


            @Override
            protected void onMethodExit(int opcode) {
            }

        }


    }

    /**
     * Visits a predicate or comparator class in one of two modes. In analysis mode the typed
     * method is traced by ReferringMethodsExtractor and every other method by
     * OuterClassAccessVerifier, any of which may set _notEligible. With enableTransformation(true)
     * only the typed method is changed, by ReferringVarsTransformer, and the rest is copied as is.
     */
    private static class PredicateAnalizer extends ClassAdapter {
        private String _matchMethodDesc;
        private String _methodName;
        private Method _predicateMethod;
        private Type _predicateClass;
        private OuterClassAccessVerifier _predicateMethodAdapter;
        /**
         * Name of the field holding the enclosing instance, from the predicate's class descriptor;
         * null when there is none, which turns that check off.
         */
        private String _outerClassRefFieldName;
        private PredicateSubjectAnalysisDataContainer _predicateAnalysisDataContainer;
        /**
         * Set by the nested visitors; once true, the class is not optimised.
         */
        boolean _notEligible = false;
        private boolean _transform;


        public PredicateAnalizer(ClassVisitor cv, Method predicateMethod, PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
            super(cv);
            _predicateMethod = predicateMethod;

            _matchMethodDesc = Type.getMethodDescriptor(predicateMethod);
            _methodName = predicateMethod.getName();
            Class predicateClass = predicateMethod.getDeclaringClass();
            _predicateClass = Type.getType(predicateClass);
            JODBSession.ClassDescriptor predicateClassDescriptor = predicateAnalysisDataContainer._session.getDescriptorForClass(predicateClass);

            Field field = predicateClassDescriptor.getOuterRefField();
            if (field != null) {
                _outerClassRefFieldName = field.getName();
            }
            _predicateAnalysisDataContainer = predicateAnalysisDataContainer;
        }

        public void enableTransformation(boolean enable) {
            _transform = enable;
        }

        /**
         * The typed method is picked by the exact name and descriptor of the reflected Method, so
         * an overload with another descriptor takes the other branch.
         */
        @Override
        public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
            // cv is the class writer, so every method is still copied; the adapters only observe
            // or change instructions on their way to it.
            MethodVisitor visitor = cv.visitMethod(acc, name, desc, signature, exceptions);
            if (_methodName.equals(name) && _matchMethodDesc.equals(desc)) {
                if (!_transform) {
                    ReferringMethodsExtractor referringMethodsExtractor = new ReferringMethodsExtractor(_predicateClass.getInternalName(), acc, name, desc, visitor);
                    _predicateMethodAdapter = referringMethodsExtractor;

                    visitor = referringMethodsExtractor;
                } else {
                    _predicateMethodAdapter = null;
                    visitor = new ReferringVarsTransformer(_predicateClass.getInternalName(), acc, name, desc, visitor);
                }
            } else if (!_transform) {
                visitor = _predicateMethodAdapter = new OuterClassAccessVerifier(_predicateClass.getInternalName(), acc, name, desc, visitor);
            }
            return visitor;
        }

        public boolean isNotEligible() {
            return _notEligible;
        }

        //Reading the reference to the enclosing instance makes the predicate not eligible
        private class OuterClassAccessVerifier extends CodeAnalyzerAdapter {


            /**
             * Used for every method of the class, not only the typed one, so a read of the outer
             * reference anywhere sets _notEligible.
             */
            public OuterClassAccessVerifier(String owner, int access, String name, String descriptor, MethodVisitor mv) {
                super(owner, access, name, descriptor, mv);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                switch (opcode) {
                    case GETFIELD:
                        // Only reads through the predicate class itself count; a PUTFIELD of that
                        // field, as in a constructor, is allowed.
                        if (_outerClassRefFieldName != null && _outerClassRefFieldName.equals(name) && owner.equals(_predicateClass.getInternalName())) {
                            _notEligible = true;
                        }
                        break;
                }
                super.visitFieldInsn(opcode, owner, name, desc);
            }


        }

        /**
         * Traces the typed method with the stack model and a set of local slots known to hold
         * subject objects. Calls on a subject register the called method; direct reads of
         * primitive or String subject fields register the field; passing a subject as an argument,
         * writing through it, or storing an unsupported value marks the class not eligible.
         */
        private class ReferringMethodsExtractor extends OuterClassAccessVerifier {
            BitSet _localPredicateSubjectVariables = new BitSet();

            public ReferringMethodsExtractor(String owner, int access, String name, String desc, MethodVisitor mv) {
                super(owner, access, name, desc, mv);
                // Slot 0 is this, so parameters start at slot 1: match(S) marks slot 1 and
                // compare(S, S) marks slots 1 and 2. Each parameter is counted as one slot, and
                // the range end is exclusive.
                int startLocalVarIndex = 1;
                int totalStartVars = _predicateMethod.getParameterTypes().length;
                _localPredicateSubjectVariables.set(startLocalVarIndex, startLocalVarIndex + totalStartVars);
            }

            /**
             * handleMethodInsn runs before super, while the receiver and arguments are still on
             * the model stack; super then pops them and pushes the result type.
             */
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                switch (opcode) {
                    case INVOKEINTERFACE:
                    case INVOKEVIRTUAL:
                    case INVOKESPECIAL:
                        handleMethodInsn(opcode, owner, name, desc);
                }
                super.visitMethodInsn(opcode, owner, name, desc);
            }

            public void handleMethodInsn(int opcode, String owner, String name, String desc) {
                for (int i = 1; !_notEligible && i < _stack.size(); i++) {
                    StackItem item = _stack.get(i);
                    if ((item._localVarId >= 0 && _localPredicateSubjectVariables.get(item._localVarId))) {
                        _notEligible = true;
                        break;//subject variable is passed as an argument
                    }
                }
                if (!_notEligible && _stack.size() > 0) {
                    StackItem invocationItem = _stack.get(0);
                    if (invocationItem._localVarId != -1 && _localPredicateSubjectVariables.get(invocationItem._localVarId)) {
                        String methodId = composeReferringMethodId(name, desc);
                        _predicateAnalysisDataContainer._referringMethods.put(methodId, null);
                    }
                }
            }


            //only primitive and String fields of the subject can be accessed directly
            public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                StackItem stackItem;
                switch (opcode) {
                    case PUTSTATIC:
                    case PUTFIELD:
                        // The bottom entry is taken as the written object, so with s.x = 5 the
                        // stack [slot 1, int] marks the class not eligible.
                        stackItem = _stack.get(0);
                        if (stackItem._localVarId >= 0 && _localPredicateSubjectVariables.get(stackItem._localVarId)) {
                            _notEligible = true;
                        }
                        break;
                    case GETFIELD:
                        // The top entry is the objectref the field is about to be read from.
                        stackItem = _stack.get(_stack.size() - 1);
                        if (stackItem._localVarId >= 0 && _localPredicateSubjectVariables.get(stackItem._localVarId)) {
                            Type type = Type.getObjectType(owner);
                            JODBSession.ClassDescriptor ownerDescriptor;
                            try {
                                ownerDescriptor = _predicateAnalysisDataContainer._session.getDescriptorForClass(type.getClassName());
                            } catch (ClassNotFoundException e) {
                                throw new RuntimeException(e);
                            }
                            Type ownerType = Type.getType(ownerDescriptor.getType());
                            Field field = ownerDescriptor.getFieldForName(name);
                            if (field == null) {
                                _notEligible = true;
                                break; //can't locale var in the subject!?
                            }
                            Class fieldType = field.getType();
                            if (!fieldType.isPrimitive() && fieldType != String.class) {
                                _notEligible = true;
                                break;//var with non-primitive type
                            }
                            //Register varaible into NQ
                            _predicateAnalysisDataContainer._directFieldsAccess.put(name, ownerType);
                            // Index of the declaring class in the subject hierarchy; it decides
                            // which classes resolveSubjectClasses rewrites.
                            int typeIndex = _predicateAnalysisDataContainer._predicateSubjectClassDescriptor.getHierarchyTypeIndex(ownerType.getClassName());
                            // Remembers the largest hierarchy index that owns a directly read
                            // field.
                            _predicateAnalysisDataContainer._lowestClassInHieratchyToModify = _predicateAnalysisDataContainer._lowestClassInHieratchyToModify == Integer.MAX_VALUE ? typeIndex : Math.max(typeIndex, _predicateAnalysisDataContainer._lowestClassInHieratchyToModify);
                        }
                        break;
                }
                super.visitFieldInsn(opcode, owner, name, desc);
            }

            /**
             * For ASTORE the value is captured before super pops it and records its type in slot
             * var. A value loaded straight from a non-subject local is ignored; any other stored
             * value must pass isHierarchyType, and its slot then counts as a subject variable.
             * Storing null finds Opcodes.NULL, not a String, and marks the class not eligible.
             */
            @Override
            public void visitVarInsn(final int opcode, final int var) {
                switch (opcode) {
                    case ASTORE:
                        StackItem stackItem = _stack.get(0);
                        super.visitVarInsn(opcode, var);
                        if (stackItem._localVarId == -1 || _localPredicateSubjectVariables.get(stackItem._localVarId)) {
                            Object varDesc = _locals.get(var)._object;
                            if (!(varDesc instanceof String)) {
                                _notEligible = true;
                                break;//unknown var !?
                            }
                            String type = (String) varDesc;
                            type = type.replace('/', '.');
                            if (!_predicateAnalysisDataContainer._predicateSubjectClassDescriptor.isHierarchyType(type)) {
                                _notEligible = true;
                            }
                            // The slot is marked even when the type check failed, since the class
                            // is rejected by then anyway.
                            _localPredicateSubjectVariables.set(var);
                        }
                        break;
                    default:
                        super.visitVarInsn(opcode, var);
                }

            }


        }


        /**
         * Transformation-mode visitor for the typed method; it keeps the stack model current while
         * replacing reads of subject fields.
         */
        private class ReferringVarsTransformer extends CodeAnalyzerAdapter {

            public ReferringVarsTransformer(String owner, int access, String name, String desc, MethodVisitor mv) {
                super(owner, access, name, desc, mv);
            }


            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                switch (opcode) {
                    case GETFIELD:
                        org.objectweb.asm.commons.Method method;

                        // Only reads whose owner is a subject hierarchy class are swapped, by field
                        // name. The objectref already on the stack becomes the accessor's receiver,
                        // so the stack shape (objectref in, value out) does not change.
                        if ((method = _predicateAnalysisDataContainer._syntheticReferringMethods.get(name)) != null && _predicateAnalysisDataContainer._predicateSubjectClassDescriptor.isHierarchyType(owner.replace('/', '.'))) {
                            // Goes through CodeAnalyzerAdapter.visitMethodInsn, which also updates
                            // the stack model; returning here drops the original GETFIELD.
                            super.visitMethodInsn(INVOKEVIRTUAL, owner, method.getName(), method.getDescriptor());
                            return;
                        }
                }
                super.visitFieldInsn(opcode, owner, name, desc);
            }
        }


    }

    /**
     * Visits one subject hierarchy class and checks each method whose name and descriptor are
     * among those the predicate calls, counting them in _totalMethodsAnalized. Since the key has
     * no owner, a method declared in several hierarchy classes is checked in each.
     */
    private static class SubjectFieldAccessAnalizer extends ClassAdapter {
        String _predicateSubjectClassName;
        int _totalMethodsAnalized;
        PredicateSubjectAnalysisDataContainer _predicateAnalysisDataContainer;


        public SubjectFieldAccessAnalizer(ClassVisitor cv, String predicateSubjectClassName, PredicateSubjectAnalysisDataContainer predicateAnalysisDataContainer) {
            super(cv);
            _predicateSubjectClassName = predicateSubjectClassName;
            _predicateAnalysisDataContainer = predicateAnalysisDataContainer;
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
            MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
            String nameId = composeReferringMethodId(name, desc);
            if (_predicateAnalysisDataContainer._referringMethods.containsKey(nameId)) {
                visitor = new PredicateSubjectFieldAccessMethodAdapter(_predicateSubjectClassName, access, name, desc, visitor);
                // Counts the methods of this class only; analizePredicateSubjectAccessFields reads
                // the count after the visit.
                _totalMethodsAnalized++;
            }
            return visitor;
        }

        /**
         * Decides whether a called subject method is a plain getter: it may only load this, read
         * one primitive or String field of this, and return with IRETURN or ARETURN. Anything else
         * adds the method's descriptor to _complexMethods.
         */
        private class PredicateSubjectFieldAccessMethodAdapter extends CodeAnalyzerAdapter {
            boolean _complexMethod;

            public PredicateSubjectFieldAccessMethodAdapter(String owner, int access, String name, String descriptor, MethodVisitor mv) {
                super(owner, access, name, descriptor, mv);
            }

            /**
             * Runs after the instruction is forwarded and before the stack model applies it. Only
             * instructions routed through handleOpcode reach this check; visitLdcInsn and
             * visitMethodInsn update the stack without calling it.
             */
            @Override
            void handleOpcode(int opcode, int iarg, String sarg) {
                if (!_complexMethod) {
                    switch (opcode) {
                        case ALOAD:
                            // ALOAD 0 is this in an instance method; loading any other local makes
                            // the method complex.
                            if (iarg != 0) {
                                markAsComplex();
                            }
                            break;

                        // Only int-like and reference returns are accepted; LRETURN, DRETURN and
                        // FRETURN fall to the default branch.
                        case IRETURN:
                        case ARETURN:
                        case GETFIELD:
                            break;
                        default:
                            markAsComplex();
                    }
                }
                super.handleOpcode(opcode, iarg, sarg);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                if (opcode == GETFIELD) {
                    // This check runs before GETFIELD pops the stack. Only a read of a primitive
                    // or String field whose sole stack entry is local 0 (this) counts, and only the
                    // first such read fixes the method's field id.
                    if (_stack.size() == 1 && _stack.get(0)._localVarId == 0 && (desc.length() == 1 || desc.equals("Ljava/lang/String;"))) {
                        String methodId = composeReferringMethodId(_methodName, _methodDecriptor);
                        Integer accessField = _predicateAnalysisDataContainer._referringMethods.get(methodId);
                        if (accessField == null) {
                            Type type = Type.getObjectType(owner);
                            JODBSession.ClassDescriptor ownerDescriptor;
                            try {
                                ownerDescriptor = _predicateAnalysisDataContainer._session.getDescriptorForClass(type.getClassName());
                            } catch (ClassNotFoundException e) {
                                throw new RuntimeException(e);
                            }
                            // The id is taken from the descriptor of the owner class named in the
                            // instruction.
                            int id = ownerDescriptor.getFieldIDForName(name);
                            _predicateAnalysisDataContainer._referringMethods.put(methodId, id);
                        }
                    } else {
                        markAsComplex();
                    }
                }
                super.visitFieldInsn(opcode, owner, name, desc);
            }

            /**
             * Records each complex method once, by its descriptor only; later offences in the same
             * method are ignored.
             */
            private void markAsComplex() {
                if (_complexMethod) {
                    return;
                }
                _complexMethod = true;
                _predicateAnalysisDataContainer._complexMethods.add(_methodDecriptor);
            }


        }

    }

    /**
     * Method visitor that forwards each instruction to the next visitor, when there is one, and
     * then reports most of them to handleOpcode with the opcode, an int operand and a string
     * operand. Labels, LDC, method calls and maxs are forwarded without a report, so subclasses
     * that track them must override those methods.
     */
    abstract static class OpcodeAnalyzerAdapter extends MethodAdapter {


        public OpcodeAnalyzerAdapter(MethodVisitor mv) {
            super(mv);
        }

        
        /**
         * iarg is the local slot, int operand or dimension count; sarg is a field or type
         * descriptor, or null.
         */
        abstract void handleOpcode(int opcode, int iarg, String sarg);

        @Override
        public void visitFieldInsn(int opcode, String owner, String name,
                                   String desc) {
            if (mv != null) {
                mv.visitFieldInsn(opcode, owner, name, desc);
            }
            // The field descriptor is passed so the stack model knows the size and type of the
            // value.
            handleOpcode(opcode, 0, desc);
        }

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack,
                               Object[] stack) {
            // Only F_NEW frames are accepted, which ClassReader produces when EXPAND_FRAMES is
            // set; every accept call in this file sets it.
            if (type != F_NEW) {
                throw new IllegalStateException();
            }
            if (mv != null) {
                mv.visitFrame(type, nLocal, local, nStack, stack);
            }
        }

        @Override
        public void visitIincInsn(int var, int increment) {
            if (mv != null) {
                mv.visitIincInsn(var, increment);
            }
            // IINC reports its local slot as iarg.
            handleOpcode(IINC, var, null);
        }

        @Override
        public void visitInsn(int opcode) {
            if (mv != null) {
                mv.visitInsn(opcode);
            }
            handleOpcode(opcode, 0, null);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt,
                                         Label[] labels) {
            if (mv != null) {
                mv.visitTableSwitchInsn(min, max, dflt, labels);
            }
            handleOpcode(TABLESWITCH, 0, null);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            if (mv != null) {
                mv.visitIntInsn(opcode, operand);
            }
            handleOpcode(opcode, operand, null);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            if (mv != null) {
                mv.visitJumpInsn(opcode, label);
            }
            handleOpcode(opcode, 0, null);
        }

        @Override
        public void visitLabel(Label label) {
            if (mv != null) {
                mv.visitLabel(label);
            }
        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
            if (mv != null) {
                mv.visitMultiANewArrayInsn(desc, dims);
            }
            // MULTIANEWARRAY has no case of its own in CodeAnalyzerAdapter and is handled by the
            // default branch there.
            handleOpcode(MULTIANEWARRAY, dims, desc);
        }

        @Override
        public void visitLdcInsn(Object cst) {
            if (mv != null) {
                mv.visitLdcInsn(cst);
            }
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            if (mv != null) {
                mv.visitLookupSwitchInsn(dflt, keys, labels);
            }
            handleOpcode(LOOKUPSWITCH, 0, null);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (mv != null) {
                mv.visitMaxs(maxStack, maxLocals);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            if (mv != null) {
                mv.visitMethodInsn(opcode, owner, name, desc);
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String desc) {
            if (mv != null) {
                mv.visitTypeInsn(opcode, desc);
            }
            handleOpcode(opcode, 0, desc);
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            if (mv != null) {
                mv.visitVarInsn(opcode, var);
            }
            handleOpcode(opcode, var, null);
        }
    }


    /**
     * One entry of the simulated locals or operand stack: _object holds its type, which is an
     * Opcodes frame constant such as INTEGER or TOP, an internal class name, an array descriptor,
     * or the Label of a pending NEW; _localVarId holds the local slot the entry came from.
     */
    static class StackItem {
        int _localVarId;
        Object _object;

        public StackItem(Object object) {
            // -1 marks a value not tied to any local slot.
            this(object, -1);
        }

        public StackItem(Object object, int varId) {
            _localVarId = varId;
            _object = object;
        }
    }

    /**
     * Keeps a type model of the locals and operand stack while a method is visited, with long and
     * double taking two entries, the second TOP. An ALOAD pushes the local's own StackItem, so a
     * stack entry still knows which local slot it came from; subclasses read _stack and _locals in
     * their visit methods to trace where a value originated. Expanded frames reset the model at
     * each branch target.
     */
    private static class CodeAnalyzerAdapter extends OpcodeAnalyzerAdapter
    {
        String _methodDecriptor;
        String _methodName;
        List<StackItem> _locals;
        List<StackItem> _stack;
        /**
         * Largest stack depth seen, used to raise the value passed to visitMaxs.
         */
        int _maxStack;

        /**
         * Largest local slot index seen.
         */
        int _maxLocals;

        // labels visited since the last "real" opcode
        List<Label> _labels;

        // types created by NEW, keyed by the labels preceding the instruction
        Map<Label, String> _uninitializedTypes;

        /**
         * Seeds the locals as the JVM does at method entry: this, or UNINITIALIZED_THIS in a
         * constructor, for an instance method, then one entry per parameter, with long and double
         * taking two slots. For instance method match(Lcom/x/S;)Z declared in com/x/P the locals
         * start as [com/x/P, com/x/S].
         */
        public CodeAnalyzerAdapter(final String owner, final int access, final String name, final String descriptor, final MethodVisitor mv) {
            super( mv);
            _methodDecriptor = descriptor;
            _methodName = name;
            initLocalsAndStack();
            _uninitializedTypes = new HashMap();
            if ((access & Opcodes.ACC_STATIC) == 0) {
                if (name.equals("<init>")) {
                    addLocal(Opcodes.UNINITIALIZED_THIS);
                } else {
                    addLocal(owner);
                }
            }
            Type[] types = Type.getArgumentTypes(descriptor);
            for (int i = 0; i < types.length; ++i) {
                Type type = types[i];
                switch (type.getSort()) {
                    case Type.BOOLEAN:
                    case Type.CHAR:
                    case Type.BYTE:
                    case Type.SHORT:
                    case Type.INT:
                        addLocal(Opcodes.INTEGER);
                        break;
                    case Type.FLOAT:
                        addLocal(Opcodes.FLOAT);
                        break;
                    case Type.LONG:
                        addLocal(Opcodes.LONG);
                        addLocal(Opcodes.TOP);
                        break;
                    case Type.DOUBLE:
                        addLocal(Opcodes.DOUBLE);
                        addLocal(Opcodes.TOP);
                        break;
                    case Type.ARRAY:
                        addLocal(types[i].getDescriptor());
                        break;
                    default:
                        // Object parameters are recorded by internal name and arrays by
                        // descriptor, matching how pushDescriptor records types.
                        addLocal(types[i].getInternalName());
                }
            }
        }

        private void initLocalsAndStack() {
            _locals = new ArrayList<StackItem>();
            _stack = new ArrayList<StackItem>();
        }

        private void addLocal(final Object obj) {
            // Each local remembers its own slot as its variable id.
            _locals.add(new StackItem(obj, _locals.size()));
        }

        /**
         * Applies one instruction's effect to the model, popping inputs and pushing result types,
         * with wide results pushing their type and then TOP. The pending labels are cleared
         * afterwards because they belonged to this instruction.
         */
        @SuppressWarnings("fallthrough")
        void handleOpcode(final int opcode, final int iarg, final String sarg) {
            if (_locals == null) {
                return;
            }

            StackItem nextOnStack;
            Object localType;
            Object lowerLocalType;
            StackItem st1;
            StackItem st2;
            StackItem st3;
            switch (opcode) {
                case NOP:
                case INEG:
                case LNEG:
                case FNEG:
                case DNEG:
                case I2B:
                case I2C:
                case I2S:
                case GOTO:
                case RETURN:
                    break;
                case ACONST_NULL:
                    stackPush(Opcodes.NULL);
                    break;
                case ICONST_M1:
                case ICONST_0:
                case ICONST_1:
                case ICONST_2:
                case ICONST_3:
                case ICONST_4:
                case ICONST_5:
                case BIPUSH:
                case SIPUSH:
                    stackPush(Opcodes.INTEGER);
                    break;
                case LCONST_0:
                case LCONST_1:
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    break;
                case FCONST_0:
                case FCONST_1:
                case FCONST_2:
                    stackPush(Opcodes.FLOAT);
                    break;
                case DCONST_0:
                case DCONST_1:
                    stackPush(Opcodes.DOUBLE);
                    stackPush(Opcodes.TOP);
                    break;
                // Pushes the local's StackItem itself, not a new one, so its slot id travels with
                // the value; this is what lets the subclasses trace a subject reference back to
                // its local.
                case ILOAD:
                case FLOAD:
                case ALOAD:
                    stackPushItem(getLocalForId(iarg));
                    break;
                case LLOAD:
                case DLOAD:
                    stackPushItem(getLocalForId(iarg));
                    stackPush(Opcodes.TOP);
                    break;
                case IALOAD:
                case BALOAD:
                case CALOAD:
                case SALOAD:
                    stackMultiPop(2);
                    stackPush(Opcodes.INTEGER);
                    break;
                case LALOAD:
                case D2L:
                    stackMultiPop(2);
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    break;
                case FALOAD:
                    stackMultiPop(2);
                    stackPush(Opcodes.FLOAT);
                    break;
                case DALOAD:
                case L2D:
                    stackMultiPop(2);
                    stackPush(Opcodes.DOUBLE);
                    stackPush(Opcodes.TOP);
                    break;
                case AALOAD:
                    stackPop();
                    nextOnStack = stackPop();
                    localType = nextOnStack != null ? nextOnStack._object : null;

                    pushDescriptor(((String) localType).substring(1));
                    break;

                case ISTORE:
                case FSTORE:
                case ASTORE:
                    // The stored value's type goes into the slot as a new item carrying slot iarg.
                    nextOnStack = stackPop();
                    localType = nextOnStack != null ? nextOnStack._object : null;
                    set(iarg, localType);
                    if (iarg > 0) {
                        lowerLocalType = getLocalForId(iarg - 1);
                        if (lowerLocalType == Opcodes.LONG
                                || lowerLocalType == Opcodes.DOUBLE) {
                            set(iarg - 1,Opcodes.TOP);
                        }
                    }
                    break;
                case LSTORE:
                case DSTORE:
                    // Removes the TOP half, then the value.
                    stackPop();
                    nextOnStack = stackPop();
                    localType = nextOnStack != null ? nextOnStack._object : null;
                    set(iarg, localType);
                    set(iarg + 1, Opcodes.TOP);
                    if (iarg > 0) {
                        lowerLocalType = getLocalForId(iarg - 1);
                        if (lowerLocalType == Opcodes.LONG
                                || lowerLocalType == Opcodes.DOUBLE) {
                            set(iarg - 1, Opcodes.TOP);
                        }
                    }
                    break;
                case IASTORE:
                case BASTORE:
                case CASTORE:
                case SASTORE:
                case FASTORE:
                case AASTORE:
                    // Value, index and array.
                    stackMultiPop(3);
                    break;
                case LASTORE:
                case DASTORE:
                    // A wide value takes two entries, plus index and array.
                    stackMultiPop(4);
                    break;
                case POP:
                case IFEQ:
                case IFNE:
                case IFLT:
                case IFGE:
                case IFGT:
                case IFLE:
                case IRETURN:
                case FRETURN:
                case ARETURN:
                case TABLESWITCH:
                case LOOKUPSWITCH:
                case ATHROW:
                case MONITORENTER:
                case MONITOREXIT:
                case IFNULL:
                case IFNONNULL:
                    stackPop();
                    break;
                case POP2:
                case IF_ICMPEQ:
                case IF_ICMPNE:
                case IF_ICMPLT:
                case IF_ICMPGE:
                case IF_ICMPGT:
                case IF_ICMPLE:
                case IF_ACMPEQ:
                case IF_ACMPNE:
                case LRETURN:
                case DRETURN:
                    stackMultiPop(2);
                    break;
                // The same StackItem is pushed twice, so both copies keep its slot id.
                case DUP:
                    st1 = stackPop();
                    stackPush(st1);
                    stackPush(st1);
                    break;
                case DUP_X1:
                    st1 = stackPop();
                    st2 = stackPop();
                    stackPush(st1);
                    stackPush(st2);
                    stackPush(st1);
                    break;
                case DUP_X2:
                    st1 = stackPop();
                    st2 = stackPop();
                    st3 = stackPop();
                    stackPush(st1);
                    stackPush(st3);
                    stackPush(st2);
                    stackPush(st1);
                    break;
                case DUP2:
                    st1 = stackPop();
                    st2 = stackPop();
                    stackPush(st2);
                    stackPush(st1);
                    stackPush(st2);
                    stackPush(st1);
                    break;
                case DUP2_X1:
                    st1 = stackPop();
                    st2 = stackPop();
                    st3 = stackPop();
                    stackPush(st2);
                    stackPush(st1);
                    stackPush(st3);
                    stackPush(st2);
                    stackPush(st1);
                    break;
                case DUP2_X2:
                    st1 = stackPop();
                    st2 = stackPop();
                    st3 = stackPop();
                    StackItem st4 = stackPop();
                    stackPush(st2);
                    stackPush(st1);
                    stackPush(st4);
                    stackPush(st3);
                    stackPush(st2);
                    stackPush(st1);
                    break;
                case SWAP:
                    st1 = stackPop();
                    st2 = stackPop();
                    stackPush(st1);
                    stackPush(st2);
                    break;
                case IADD:
                case ISUB:
                case IMUL:
                case IDIV:
                case IREM:
                case IAND:
                case IOR:
                case IXOR:                            
                case ISHL:
                case ISHR:
                case IUSHR:
                case L2I:
                case D2I:
                case FCMPL:
                case FCMPG:
                    stackMultiPop(2);
                    stackPush(Opcodes.INTEGER);
                    break;
                case LADD:
                case LSUB:
                case LMUL:
                case LDIV:
                case LREM:
                case LAND:
                case LOR:
                case LXOR:                            
                    // Two long operands take four entries.
                    stackMultiPop(4);
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    break;
                case FADD:
                case FSUB:
                case FMUL:
                case FDIV:
                case FREM:
                case L2F:
                case D2F:
                    stackMultiPop(2);
                    stackPush(Opcodes.FLOAT);
                    break;
                case DADD:
                case DSUB:
                case DMUL:
                case DDIV:
                case DREM:
                    stackMultiPop(4);
                    stackPush(Opcodes.DOUBLE);
                    stackPush(Opcodes.TOP);
                    break;
                case LSHL:
                case LSHR:
                case LUSHR:
                    // A long, which takes two entries, plus an int shift count.
                    stackMultiPop(3);
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    break;
                case IINC:
                    set(iarg, Opcodes.INTEGER);
                    break;
                case I2L:
                case F2L:
                    stackPop();
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    break;
                case I2F:
                    stackPop();
                    stackPush(Opcodes.FLOAT);
                    break;
                case I2D:
                case F2D:
                    stackPop();
                    stackPush(Opcodes.DOUBLE);
                    stackPush(Opcodes.TOP);
                    break;
                case F2I:
                case ARRAYLENGTH:
                case INSTANCEOF:
                    stackPop();
                    stackPush(Opcodes.INTEGER);
                    break;
                case LCMP:
                case DCMPL:
                case DCMPG:
                    stackMultiPop(4);
                    stackPush(Opcodes.INTEGER);
                    break;
                case JSR:
                case RET:
                    // Subroutines are rejected outright; a method using them cannot be analysed.
                    throw new RuntimeException("JSR/RET are not supported");
                case GETSTATIC:
                    // sarg is the field descriptor.
                    pushDescriptor(sarg);
                    break;
                case PUTSTATIC:
                    // Pops one entry, or two for a long or double field.
                    stackPop(sarg);
                    break;
                case GETFIELD:
                    stackPop();
                    pushDescriptor(sarg);
                    break;
                case PUTFIELD:
                    // The value first, then the objectref below it.
                    stackPop(sarg);
                    stackPop();
                    break;
                case NEW:
                    // The first label seen before NEW stands for the uninitialized object;
                    // visitTypeInsn makes sure one exists and maps it to the created type.
                    stackPush(_labels.get(0));
                    break;
                case NEWARRAY:
                    stackPop();
                    switch (iarg) {
                        case Opcodes.T_BOOLEAN:
                            pushDescriptor("[Z");
                            break;
                        case Opcodes.T_CHAR:
                            pushDescriptor("[C");
                            break;
                        case Opcodes.T_BYTE:
                            pushDescriptor("[B");
                            break;
                        case Opcodes.T_SHORT:
                            pushDescriptor("[S");
                            break;
                        case Opcodes.T_INT:
                            pushDescriptor("[I");
                            break;
                        case Opcodes.T_FLOAT:
                            pushDescriptor("[F");
                            break;
                        case Opcodes.T_DOUBLE:
                            pushDescriptor("[D");
                            break;
                        default:
                            // The remaining newarray type is T_LONG.
                            pushDescriptor("[J");
                            break;
                    }
                    break;
                case ANEWARRAY:
                    stackPop();
                    if (sarg.charAt(0) == '[') {
                        pushDescriptor("[" + sarg);
                    } else {
                        pushDescriptor("[L" + sarg + ";");
                    }
                    break;
                // For a class type the popped item is reused with the cast type, so a cast value
                // keeps its slot id; array casts push a fresh item.
                case CHECKCAST:
                    StackItem currentItem = stackPop();
                    if (sarg.charAt(0) == '[') {
                        pushDescriptor(sarg);
                    } else {
                        currentItem._object = sarg;
                        stackPushItem(currentItem);
                    }
                    break;
                default:
                    // MULTIANEWARRAY
                    stackMultiPop(iarg);
                    // Pops one int per dimension; sarg is already the array descriptor, such as
                    // [[I, and is pushed as is.
                    pushDescriptor(sarg);
                    break;
            }
            _labels = null;
        }

        /**
         * A slot beyond the model reads as a fresh TOP item with no slot id.
         */
        private StackItem getLocalForId(int localId) {
            _maxLocals = Math.max(_maxLocals, localId);
            return localId < _locals.size() ? _locals.get(localId) : new StackItem(Opcodes.TOP);
        }

        private void stackPush(final Object type) {
            stackPushItem(new StackItem(type));
        }

        private void stackPushItem(final StackItem item) {
            _stack.add(item);
            _maxStack = Math.max(_maxStack, _stack.size());
        }

        private void pushDescriptor(final String descriptor) {
            int index;
            if (descriptor.charAt(0) == '(') {
                index = descriptor.indexOf(')') + 1;
            } else {
                index = 0;
            }
            switch (descriptor.charAt(index)) {
                case 'V':
                    return;
                case 'Z':
                case 'C':
                case 'B':
                case 'S':
                case 'I':
                    stackPush(Opcodes.INTEGER);
                    return;
                case 'F':
                    stackPush(Opcodes.FLOAT);
                    return;
                case 'J':
                    stackPush(Opcodes.LONG);
                    stackPush(Opcodes.TOP);
                    return;
                case 'D':
                    stackPush(Opcodes.DOUBLE);
                    stackPush(Opcodes.TOP);
                    return;
                case '[':
                    if (index == 0) {
                        stackPush(descriptor);
                    } else {
                        stackPush(descriptor.substring(index, descriptor.length()));
                    }
                    return;
                default:
                    if (index == 0) {
                        stackPush(descriptor.substring(1, descriptor.length() - 1));
                    } else {
                        stackPush(descriptor.substring(index + 1, descriptor.length() - 1));
                    }
                    return;
            }
        }

        /**
         * Grows the locals with TOP entries up to the slot, then replaces it with a new item
         * carrying that slot id, so a later load of the slot is traced to it.
         */
        private void set(int local, Object type) {
            _maxLocals = Math.max(_maxLocals, local);
            while (local >= _locals.size()) {
                addLocal(Opcodes.TOP);
            }
            _locals.set(local, new StackItem(type, local));
        }

        /**
         * With expanded frames each frame lists the full locals and stack, so the model is rebuilt
         * from it. Stack entries from a frame carry no slot id, so a subject value that stays on
         * the stack across a branch target loses its origin.
         */
        @Override
        public void visitFrame(final int type, final int nLocal, final Object[] local, final int nStack, final Object[] stack) {
            super.visitFrame(type, nLocal, local, nStack, stack);
            if (_locals == null) {
                _locals = new ArrayList<StackItem>();
                _stack = new ArrayList<StackItem>();
            } else {
                _locals.clear();
                _stack.clear();
            }
            visitFrameTypes(nLocal, local, _locals);
            visitFrameTypes(nStack, stack, _stack);
            _maxStack = Math.max(_maxStack, _stack.size());
        }

        @SuppressWarnings("unchecked")
        private void visitFrameTypes(int n, Object[] types, List result) {
            for (int i = 0; i < n; ++i) {
                Object type = types[i];
                // Both lists hold StackItems; a local keeps its slot as its variable id.
                result.add(new StackItem(type, result == _locals ? result.size() : -1));
                if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
                    result.add(new StackItem(Opcodes.TOP, result == _locals ? result.size() : -1));
                }
            }

        }

        @Override
        public void visitIincInsn(final int var, final int increment) {
            if (mv != null) {
                mv.visitIincInsn(var, increment);
            }
            handleOpcode(Opcodes.IINC, var, null);
        }

        /**
         * After a return or athrow the following code is unreachable until the next frame, so both
         * lists are emptied; IRETURN through RETURN covers every return opcode.
         */
        @Override
        public void visitInsn(final int opcode) {
            super.visitInsn(opcode);
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
                    || opcode == Opcodes.ATHROW) {
                _locals.clear();
                _stack.clear();
            }
        }

        /**
         * A switch never falls through; the next frame restores the stack.
         */
        @Override
        public void visitTableSwitchInsn(final int min, final int max,
                                         final Label dflt, final Label labels[])
        {
            super.visitTableSwitchInsn(min, max, dflt, labels);
            _stack.clear();
        }

        @Override
        public void visitJumpInsn(final int opcode, final Label label)
        {
            // Only GOTO empties the stack; a conditional jump falls through with the entries
            // handleOpcode left after popping its operands.
            super.visitJumpInsn(opcode, label);
            if (opcode == Opcodes.GOTO) {
                _stack.clear();
            }
        }
                         
        /**
         * Labels pile up until the next instruction; NEW uses them to name the uninitialized
         * object.
         */
        @Override
        public void visitLabel(final Label label)
        {
            super.visitLabel(label);
            if (_labels == null) {
                _labels = new ArrayList<Label>(5);
            }
            _labels.add(label);
        }

        /**
         * LDC is not passed to handleOpcode, so its type is pushed here: a string as
         * java/lang/String, a class literal as java/lang/Class, and long or double with a TOP
         * entry.
         */
        @Override
        public void visitLdcInsn(final Object cst)
        {
            super.visitLdcInsn(cst);
            
            if (cst instanceof Integer) {
                stackPush(Opcodes.INTEGER);
            } else if (cst instanceof Long) {
                stackPush(Opcodes.LONG);
                stackPush(Opcodes.TOP);
            } else if (cst instanceof Float) {
                stackPush(Opcodes.FLOAT);
            } else if (cst instanceof Double) {
                stackPush(Opcodes.DOUBLE);
                stackPush(Opcodes.TOP);
            } else if (cst instanceof String) {
                stackPush("java/lang/String");
            } else if (cst instanceof Type) {
                stackPush("java/lang/Class");
            } else {
                throw new IllegalArgumentException();
            }
            _labels = null;
        }

        /**
         * Removes the top n entries.
         */
        private void stackMultiPop(final int n)
        {
            int size = _stack.size();
            int end = size - n;
            for (int i = size - 1; i >= end; --i) {
                _stack.remove(i);
            }
        }

        /**
         * Pops the top entry; the stack must not be empty.
         */
        private StackItem stackPop()
        {
            return _stack.remove(_stack.size() - 1);
        }
        /**
         * Pops the stack space a descriptor occupies: for a method, the sum of argument sizes, so
         * (JI)V pops three entries; for a field, two entries for J or D and one otherwise.
         */
        private void stackPop(final String desc) {
            char c = desc.charAt(0);
            if (c == '(') {
                int n = 0;
                Type[] types = Type.getArgumentTypes(desc);
                for (int i = 0; i < types.length; ++i) {
                    n += types[i].getSize();
                }
                stackMultiPop( n);
            } else if (c == 'J' || c == 'D') {
                stackMultiPop(2);
            } else {
                stackPop();
            }
        }

        @Override
        public void visitLookupSwitchInsn(final Label dflt, final int[] keys,
                                          final Label[] labels) {
            super.visitLookupSwitchInsn(dflt, keys, labels);
            _stack.clear();
        }

        /**
         * Raises the declared maxima to what the model tracked before passing them on; with a
         * COMPUTE_MAXS writer ASM recomputes them anyway.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (mv != null) {
                _maxStack = Math.max(this._maxStack, maxStack);
                _maxLocals = Math.max(this._maxLocals, maxLocals);
                mv.visitMaxs(_maxStack, _maxLocals);
            }
        }                        

        /**
         * Updates the stack after forwarding: pops the arguments, then the receiver for non-static
         * calls, then pushes the return type.
         */
        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) {
            super.visitMethodInsn(opcode, owner, name, desc);
            stackPop(desc);
            if (opcode != Opcodes.INVOKESTATIC) {
                StackItem nextOnStack = stackPop();
                Object target = nextOnStack!=null?nextOnStack._object:null;
                // For a constructor call, the uninitialized receiver resolves to the owner when it
                // is this inside a constructor, and otherwise to the NEW type recorded under its
                // label.
                if (opcode == Opcodes.INVOKESPECIAL && name.charAt(0) == '<') {
                    Object uninitType;
                    if (target == Opcodes.UNINITIALIZED_THIS) {
                        uninitType = owner;
                    } else {
                        uninitType = _uninitializedTypes.get(target);
                    }
                    for (int i = 0; i < _locals.size(); ++i) {
                        if (_locals.get(i) == target) {
                            _locals.set(i, new StackItem(uninitType));
                        }
                    }
                    for (int i = 0; i < _stack.size(); ++i) {
                        if (_stack.get(i) == target) {
                            _stack.set(i, new StackItem(uninitType));
                        }
                    }
                }
            }
            pushDescriptor(desc);
            _labels = null;
        }

        @Override
        public void visitTypeInsn(final int opcode, final String desc) {
            // A NEW with no preceding label gets a fresh one, also emitted to the next visitor, so
            // the uninitialized object always has a label to be named by; every pending label is
            // mapped to the created type.
            if (opcode == Opcodes.NEW) {
                if (_labels == null) {
                    Label label = new Label();
                    _labels = new ArrayList<Label>(5);
                    _labels.add(label);
                    if (mv != null) {
                        mv.visitLabel(label);
                    }
                }
                for (int i = 0; i < _labels.size(); ++i) {
                    _uninitializedTypes.put(_labels.get(i), desc);
                }
            }
            super.visitTypeInsn(opcode, desc);
        }

    }
}
