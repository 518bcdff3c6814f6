/*
 * Builds an installation setup from the arguments. install works out a set of filesystem paths and
 * text values, copies a resource stream to a file, writes a fixed sequence of key/value entries
 * and then one entry per accepted argument into a Session opened from a Validator, and finally
 * closes and releases that Validator. Almost every operation goes through a private static helper.
 * On first use the helper runs bootstrap to decode a method reference, links it as a
 * ConstantCallSite and caches it in its own numbered slot of CallSiteLink.cache, and later calls
 * reuse that cached target. A linkage failure is cached the same way, so it is rethrown on every
 * later call through that helper.
 */
package ru.branora.export.linkage;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.archive.InstallerBase;
import ru.branora.archive.ResourceStream;
import ru.branora.archive.Session;
import ru.branora.archive.Validator;

/**
 * Declares only static members. install is the public entry point, openResource is visible within
 * the package, and every other member is private.
 */
public class Installer extends InstallerBase {
    /**
     * Used once, to warn when the directory chosen for the key store does not exist; dir is passed
     * as the single argument for the message.
     */
    private static final Logger logger = LoggerFactory.getLogger(Installer.class);

    /**
     * Runs the whole sequence once per call and returns nothing. A failure surfaces as an
     * unchecked throw from the helper that met it, because each helper rethrows whatever its
     * linked target throws without wrapping. The arguments are used twice: first as a whole by
     * resolveBase, then one by one as key/value pairs for the session.
     */
    public static void install(
            final String... args
    ) {
        // A null result means the arguments supplied no base; pathTmp below then falls back to a
        // path derived from root.
        final String pathPar = resolveBase(args);

        // homePath feeds only root, and root seeds both the default base and the key-store
        // directory, so changing how it is computed moves both of them.
        final String homePath = stringOf(DecryptingStream.decode(""));
        // Evaluated inside out: the File built from homePath goes through asFile first, and
        // parentPath turns that result into the root string.
        final String root = parentPath(asFile(new File(homePath)));
        // With pathPar null, pathTmp is the string form of resolvePath applied to root and one
        // segment. With pathPar non-null, root is not consulted here and the value from the
        // arguments is used unchanged. Most later paths start from pathTmp; only dir starts from
        // root.
        final String pathTmp = pathPar == null
                ? resolvePath(root, new String[]{DecryptingStream.decode("")}).toString()
                : pathPar;
        // infPath is used in two forms: as a Path it goes into the summary builder, and as a
        // string (infar) it is stored by putEntry35.
        final Path infPath = resolveTarget(pathTmp, new String[]{DecryptingStream.decode("")});
        final String infar = pathString(infPath);

        // The summary is built by three nested chains. In each chain the innermost helper runs
        // first and its returned builder becomes the first argument of the next helper, so the
        // reading order of a chain is the reverse of its execution order.
        final StringBuilder builder = new StringBuilder();
        // The value returned here is dropped; each later chain starts again from builder itself.
        startBuilder(builder, DecryptingStream.decode(""));
        // Runs appendPart first, then appendPath with infPath, then appendText.
        appendText(appendPath(appendPart(builder, DecryptingStream.decode("")),
                infPath), DecryptingStream.decode(""));
        // Runs appendLabel first, then appendBase with pathTmp, then appendSegment.
        appendSegment(appendBase(appendLabel(builder, DecryptingStream.decode("")),
                pathTmp), DecryptingStream.decode(""));
        // Runs appendMarker first, then appendTarget with pathTmp, so the same base reaches the
        // summary through two separate helpers.
        appendTarget(appendMarker(builder, DecryptingStream.decode("")), pathTmp);
        // finishBuilder reads the builder object itself, not the values the chains returned;
        // summary is stored later by putEntry37.
        final String summary = finishBuilder(builder);

        // A second builder, separate from the summary one, collects the value that putEntry36
        // stores.
        final StringBuilder pathBuilder = new StringBuilder();
        // Execution order: joinPath resolves two segments under pathTmp, that Path is turned into
        // a string, joinPathSegment passes it with pathBuilder, and appendSuffix adds one more
        // decoded piece last.
        appendSuffix(joinPathSegment(pathBuilder,
                joinPath(pathTmp,
                        new String[]{DecryptingStream.decode(""),
                                DecryptingStream.decode("")})
                        .toString()), DecryptingStream.decode(""));
        // builderToText reads pathBuilder directly, so sb does not depend on the value the chain
        // returned.
        final String sb = builderToText(pathBuilder);

        // settingsPath is used three times: it is stored directly by putEntry46 and serves as the
        // base for resolveTail and resolveDir.
        final String settingsPath =
                resolveSibling(pathTmp, new String[]{DecryptingStream.decode("")}).toString();
        // path is both the base under which the copied resource file is placed and a value stored
        // by putEntry53.
        final String path =
                resolveAlt(pathTmp, new String[]{DecryptingStream.decode("")}).toString();

        // Four decoded segments are resolved under root rather than pathTmp, so a base supplied in
        // the arguments does not move this directory.
        final String dir = resolveSub(root, new String[]{
                DecryptingStream.decode(""),
                DecryptingStream.decode(""),
                DecryptingStream.decode(""),
                DecryptingStream.decode("")
        }).toString();
        // Starts as the derived directory and is replaced only when the existence check below
        // returns false.
        String keyStore = dir;
        // toPath gets an empty segment array, so the checked location is built from dir alone
        // before Path.toFile converts it for exists.
        if (!exists(toPath(dir, new String[0]).toFile())) {
            // The warning is logged before keyStore is replaced, so the message receives the
            // directory that was looked for, not the fallback value.
            logger.warn(DecryptingStream.decode(""), dir);
            // The fallback is a decoded constant, not a path built from root or pathTmp, and
            // nothing checks that it exists.
            keyStore = DecryptingStream.decode("");
        }

        // Installer.class is the class against which the named resource is opened, and
        // openResource wraps the stream it gets back.
        final InputStream stream = openResource(Installer.class, DecryptingStream.decode(""));
        // The target file is one decoded segment resolved under path.
        final Path copiedFile = resolveFile(path, new String[]{DecryptingStream.decode("")});
        // Runs on the same Path before copyStream. Its boolean result is not checked, so the copy
        // goes ahead whatever it returns.
        ensureParent(copiedFile);
        // An empty CopyOption array is passed, so no options are requested, and the long result of
        // the copy is discarded.
        copyStream(stream, copiedFile, new CopyOption[0]);
        // The Validator is created only after the copy, so a failure while copying leaves no
        // Validator open.
        final Validator validator = newValidator();

        // Every entry below goes into this one Session, and the Validator it was opened from stays
        // open until the end of install.
        final Session session = openSession(validator);
        // The first entry stores the copied file's location, so it relies on the copy step above
        // having produced copiedFile.
        putEntry29(session, DecryptingStream.decode(""), copiedFile.toString());
        // Several entries from here on pair two decoded constants, so their values do not depend
        // on any computed path or on the arguments.
        putEntry32(session, DecryptingStream.decode(""), DecryptingStream.decode(""));
        putEntry33(session, DecryptingStream.decode(""), DecryptingStream.decode(""));
        // Stores whichever value the existence check left in keyStore: the derived directory or
        // the fallback.
        putEntry34(session, DecryptingStream.decode(""), keyStore);
        // Stores the string form of infPath.
        putEntry35(session, DecryptingStream.decode(""), infar);
        // Stores sb, the text collected in pathBuilder.
        putEntry36(session, DecryptingStream.decode(""), sb);
        // Stores summary, the text assembled by the three builder chains.
        putEntry37(session, DecryptingStream.decode(""), summary);
        putEntry38(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry39(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry40(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry41(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry42(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry43(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry44(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry45(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        // Stores settingsPath itself; the next entries that use computed values hold paths derived
        // from it.
        putEntry46(session, DecryptingStream.decode(""), settingsPath);
        putEntry47(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        putEntry48(session, DecryptingStream.decode(""),
                resolveTail(settingsPath, new String[]{DecryptingStream.decode("")})
                        .toString());
        // The value is one decoded segment resolved under settingsPath by resolveDir.
        putEntry50(session, DecryptingStream.decode(""),
                resolveDir(settingsPath, new String[]{DecryptingStream.decode("")})
                        .toString());
        putEntry52(session, DecryptingStream.decode(""),
                DecryptingStream.decode(""));
        // Stores path, the base under which the resource file was copied.
        putEntry53(session, DecryptingStream.decode(""), path);
        // The last fixed entry uses the Session class's own constants rather than decoded strings.
        putEntry54(session, Session.DEFAULT_KEY, Session.DEFAULT_VALUE);

        // Runs after every fixed entry, so the per-argument pairs are written last; an empty args
        // array writes nothing here.
        for (final String arg : args) {
            // Each argument must split into at least two elements, because entry[1] is read
            // without a length check; any elements past the second are not used.
            String[] entry = splitEntry(arg, DecryptingStream.decode(""));
            // A key that matches the decoded name is not written. Every other key is written in
            // argument order, duplicates included.
            if (!matches(entry[0], DecryptingStream.decode(""))) {
                putEntry57(session, entry[0], entry[1]);
            }
        }

        // closeValidator and then releaseValidator run only when every step above has completed,
        // since no finally block surrounds them.
        closeValidator(validator);
        releaseValidator(validator);
    }

    /**
     * Any Throwable from openStream or from the ResourceStream constructor leaves unchanged,
     * checked or not, through rethrowUnchecked. The throw keyword in front only tells the compiler
     * that the method ends there.
     */
    static InputStream openResource(final Class clazz, final String name){
        try {
            return new ResourceStream(openStream(clazz, name));
        } catch (Throwable e) { throw rethrowUnchecked(e); }
    }

    /**
     * Resolves one linked call. It decrypts args in place, looks up the described method through
     * lookup, adapts it to classType and returns it as a ConstantCallSite, so the target never
     * changes once linked. Its four parameters must match bootstrapType, which bootstrapHandle
     * uses to find it.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType classType, final String args) {
        // The call-site name keys a cipher over args; the decoded text holds the call kind,
        // the owner class name, the method name and its descriptor, each length-prefixed
        Exception error = null; boolean tried = false;
        // The loop body runs at most once. tried is set on entry, so the continue in the catch
        // leaves the loop and control reaches the BootstrapMethodError below.
        while (!tried) {
        MethodHandle handle;
        // The four running sums start at zero on each call, so the key stream depends only on name
        // and on the position within args.
        try {tried = true; int k4 = 0; int k5 = 0; int k6 = 0; int k7 = 0; int[] keys = new int[4];
        // Indexes 0 through 7 of name are read, so name needs at least eight chars. They are
        // packed two per int with the later char in the high half; for example chars 0x0041 then
        // 0x0042 give 0x00420041.
        char[] key = name.toCharArray(); keys[0] = key[1] << 16 | key[0]; keys[1] = key[3] << 16 | key[2]; keys[2] = key[5] << 16 | key[4]; keys[3] = key[7] << 16 | key[6]; char[] data = args.toCharArray();
        // data is a fresh char array from args, and it is decrypted in place and then parsed
        // directly.
        for(int i = 0, len = data.length; i < len; i++){
            // Re-keying happens at positions 0, 8, 16 and so on. The sums are never reset between
            // blocks, so each block's key stream continues from the state the previous block left.
            if ((i % 8) == 0){
                // Each block gets 48 mixing rounds. Round n adds keys[n % 4] plus n into all four
                // sums, cycling keys[0] to keys[3], and int overflow wraps silently.
                for(int n = 0; n <= 47; n++){
                    k5 += k4 +  ((k4 <<6) ^ (k4 >> 8)) + (keys[n%4] + n) ;
                    k4 += k5 + ((k5 <<6) ^ (k5 >> 8)) + (keys[n%4] + n) ;
                    k7 += k6 +  ((k6 <<6) ^ (k6 >> 8)) + (keys[n%4] + n) ;
                    k6 += k7 + ((k7<<6) ^ (k7 >> 8)) + (keys[n%4] + n) ;
                }
            }

            // Positions 0 and 4 of a block use the high 16 bits of k4, positions 2 and 6 the high
            // 16 bits of k6, and the odd positions the low 16 bits of k5 or k7, the char cast
            // dropping the rest. For example k4 = 0x12345678 gives 0x1234, while k5 = 0x12345678
            // gives 0x5678. Because XOR is its own inverse, the same step both encrypts and
            // decrypts.
            switch (i%8)
            {
                case 0:
                    data[i] = (char)((k4 >> 16) ^ data[i]);
                    break;
                case 1:
                    data[i] = (char)(k5 ^ data[i]);
                    break;
                case 2:
                    data[i] = (char)((k6  >> 16) ^ data[i]);
                    break;
                case 3:
                    data[i] = (char)(k7 ^ data[i]);
                    break;
                case 4:
                    data[i] = (char)((k4 >> 16) ^ data[i]);
                    break;
                case 5:
                    data[i] = (char)(k5 ^ data[i]);
                    break;
                case 6:
                    data[i] = (char)((k6 >> 16) ^ data[i]);
                    break;
                case 7:
                    data[i] = (char)(k7 ^ data[i]);
                    break;
            }
        }
        // data[1] is the length L of the owner class name, and the name starts at index 2; for
        // example L = 5 puts it at indexes 2 through 6. Class.forName resolves it through
        // Installer's defining loader.
        Class clazz = Class.forName(new String(data, 2, data[1]));
        MethodHandle found;
        // The kind char in data[0] picks the lookup: 0xB8 selects findStatic, and any other value
        // selects findVirtual, whose handle takes the receiver as its first parameter.
        switch (data[0])
        {
            case '\u00b8':
                // The method name's length M sits at data[L + 2] and the name follows from L + 3.
                // The descriptor takes everything from L + M + 3 to the end and is parsed with
                // Installer's class loader. With L = 5 and M = 3 the length is at 7, the name at 8
                // through 10, and the descriptor starts at 11.
                found = lookup.findStatic(clazz, new String(data, data[1] + 3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1]+2] + 3, data.length - (data[1] + data[data[1]+2] + 3)), Installer.class.getClassLoader()));
                break;
            default:
                // Uses the same offsets as the static case; only the kind of lookup differs.
                found = lookup.findVirtual(clazz, new String(data, data[1] + 3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1]+2] + 3, data.length - (data[1] + data[data[1]+2] + 3)), Installer.class.getClassLoader()));
                break;
        }
        // asType converts the found handle to exactly classType, for example casting Object
        // parameters to the owner's parameter types. A conversion it cannot make throws
        // WrongMethodTypeException, which the same catch takes with the lookup failures.
        handle = found.asType(classType);} catch (Exception e) { error = e; continue; }
        // The target of a ConstantCallSite is fixed, which is what lets each helper cache the site
        // and reuse it for every later call.
        return new ConstantCallSite(handle);
        }
        // Reached only after a caught Exception. Errors thrown inside the try are not caught by
        // that clause and propagate directly.
        throw new BootstrapMethodError();
    }

    /**
     * Throws t unchanged while declaring RuntimeException, so checked exceptions pass without
     * wrapping; at a call site T is inferred as an unchecked type.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T)t; }

    /**
     * Slot 0. The whole argument array is passed to the target. The String cast and the String[]
     * parameter must match stringArrayType exactly, because invokeExact rejects any other static
     * signature with WrongMethodTypeException.
     */
    private static String resolveBase(String[] p0) {
        // A null slot means this site has not been linked yet.
        CallSiteLink link = CallSiteLink.cache.get(0);
        if (link == null) {
            try {
                // If two threads link at once both may run bootstrap, but store keeps only the
                // first result and both continue with that one.
                link = CallSiteLink.store(0, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.stringArrayType(), ""), null);
            } catch (LinkageError e) {
                // Storing the failure makes it permanent: every later call through this helper
                // rethrows the same LinkageError from get without trying again.
                link = CallSiteLink.store(0, null, e);
            }
        }

        // Exceptions thrown by the target, checked or not, pass through rethrowUnchecked
        // unchanged.
        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 1 holds a MethodHandle rather than a CallSite. Every other helper calls this method to
     * get the bootstrap handle it runs on first use.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cache.get(1);
        if (link == null) {
            try {
                // The lookup uses bootstrapType, so the method found must be static, take a
                // Lookup, a String, a MethodType and a String, and return Object.
                link = CallSiteLink.store(1, MethodHandles.lookup().findStatic(Installer.class, "", Installer.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into the matching LinkageError so that it can be
                // cached and rethrown like the failures in the other slots.
                link = CallSiteLink.store(1, null, CallSiteLink.toLinkageError(e));
            } catch (LinkageError e) {
                link = CallSiteLink.store(1, null, e);
            }
        }
        // Rethrows the cached error if the lookup failed.
        return (MethodHandle) link.get();
    }

    /**
     * Must keep the same parameter and return types as bootstrap, since findStatic matches the
     * type exactly.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * Call-site type for resolveBase; createCallSite checks the linked target against it with
     * equals.
     */
    private static MethodType stringArrayType() {
        return MethodType.methodType(String.class, String[].class);
    }

    /**
     * Slot 2. It receives the result of DecryptingStream.decode as an Object and returns the
     * String used as homePath.
     */
    private static String stringOf(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.store(2, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(2, null, e);
            }
        }

        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by the five helpers that take one Object and return a String: stringOf, parentPath,
     * pathString, finishBuilder and builderToText. Each still links its own target in its own
     * slot.
     */
    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 3. It turns the File from asFile into root, from which both the default base and the
     * key-store directory are built.
     */
    private static String parentPath(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.store(3, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(3, null, e);
            }
        }

        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 4. Its input is a File built from homePath, and its File result goes straight to
     * parentPath.
     */
    private static File asFile(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.store(4, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToFileType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(4, null, e);
            }
        }

        try { return (File) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Call-site type for asFile.
     */
    private static MethodType objectToFileType() {
        return MethodType.methodType(File.class, Object.class);
    }

    /**
     * Slot 5. It is called only when resolveBase returns null, so in runs where the arguments
     * supply a base this site is never linked.
     */
    private static Path resolvePath(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.store(5, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(5, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by the ten helpers that take a base Object and a String[] of segments and return a
     * Path.
     */
    private static MethodType objectArrayToPathType() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    /**
     * Slot 6. It turns infPath into the string that putEntry35 stores.
     */
    private static String pathString(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.store(6, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(6, null, e);
            }
        }

        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 7. It resolves one segment under pathTmp to give infPath.
     */
    private static Path resolveTarget(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.store(7, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(7, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 8. The first call made on the summary builder.
     */
    private static StringBuilder startBuilder(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.store(8, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(8, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by the eleven builder helpers. In install the first argument is always a builder and
     * the second the value passed with it, both typed Object to match the linked type.
     */
    private static MethodType twoObjectsBuilderType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendText(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.store(9, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(9, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 10. The only builder helper whose second argument is a Path, namely infPath.
     */
    private static StringBuilder appendPath(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(10);
        if (link == null) {
            try {
                link = CallSiteLink.store(10, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(10, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static StringBuilder appendPart(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(11);
        if (link == null) {
            try {
                link = CallSiteLink.store(11, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(11, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static StringBuilder appendSegment(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(12);
        if (link == null) {
            try {
                link = CallSiteLink.store(12, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(12, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 13. It receives pathTmp as its second argument.
     */
    private static StringBuilder appendBase(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(13);
        if (link == null) {
            try {
                link = CallSiteLink.store(13, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(13, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static StringBuilder appendLabel(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(14);
        if (link == null) {
            try {
                link = CallSiteLink.store(14, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(14, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 15. It also receives pathTmp, so pathTmp reaches the summary through two helpers.
     */
    private static StringBuilder appendTarget(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(15);
        if (link == null) {
            try {
                link = CallSiteLink.store(15, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(15, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static StringBuilder appendMarker(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(16);
        if (link == null) {
            try {
                link = CallSiteLink.store(16, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(16, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 17. It reads the summary builder after all three chains have run.
     */
    private static String finishBuilder(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(17);
        if (link == null) {
            try {
                link = CallSiteLink.store(17, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(17, null, e);
            }
        }

        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 18. The last step of the path-builder chain, run after joinPathSegment.
     */
    private static StringBuilder appendSuffix(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(18);
        if (link == null) {
            try {
                link = CallSiteLink.store(18, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(18, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static StringBuilder joinPathSegment(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(19);
        if (link == null) {
            try {
                link = CallSiteLink.store(19, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBuilderType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(19, null, e);
            }
        }

        try { return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 20. It resolves two segments under pathTmp in one call, where the other resolve helpers
     * used by install get one or four.
     */
    private static Path joinPath(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(20);
        if (link == null) {
            try {
                link = CallSiteLink.store(20, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(20, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 21. Its String result becomes sb.
     */
    private static String builderToText(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(21);
        if (link == null) {
            try {
                link = CallSiteLink.store(21, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToStringType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(21, null, e);
            }
        }

        try { return (String) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 22. It produces settingsPath from pathTmp and one segment.
     */
    private static Path resolveSibling(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(22);
        if (link == null) {
            try {
                link = CallSiteLink.store(22, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(22, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 23. It produces path from pathTmp and one segment.
     */
    private static Path resolveAlt(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(23);
        if (link == null) {
            try {
                link = CallSiteLink.store(23, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(23, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 24. Its boolean result alone decides whether keyStore keeps the derived directory.
     */
    private static boolean exists(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(24);
        if (link == null) {
            try {
                link = CallSiteLink.store(24, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.booleanFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(24, null, e);
            }
        }

        try { return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by exists and ensureParent. The (boolean) cast at invokeExact must match this
     * primitive return type; a Boolean cast would be rejected.
     */
    private static MethodType booleanFromObjectType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Slot 25. install calls it with an empty segment array.
     */
    private static Path toPath(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(25);
        if (link == null) {
            try {
                link = CallSiteLink.store(25, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(25, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 26. The only resolve helper given four segments, and its base is root.
     */
    private static Path resolveSub(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(26);
        if (link == null) {
            try {
                link = CallSiteLink.store(26, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(26, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 27. It receives the copy target Path before the copy runs.
     */
    private static boolean ensureParent(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(27);
        if (link == null) {
            try {
                link = CallSiteLink.store(27, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.booleanFromObjectType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(27, null, e);
            }
        }

        try { return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 28. It gives copiedFile, the location that copyStream writes and putEntry29 stores.
     */
    private static Path resolveFile(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(28);
        if (link == null) {
            try {
                link = CallSiteLink.store(28, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(28, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 29. The stream, the target Path and the options are passed in that order.
     */
    private static long copyStream(Object p0, Object p1, CopyOption[] p2) {
        CallSiteLink link = CallSiteLink.cache.get(29);
        if (link == null) {
            try {
                link = CallSiteLink.store(29, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.copyType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(29, null, e);
            }
        }

        try { return (long) ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * The third parameter stays typed CopyOption[] while the first two are Object, matching how
     * copyStream declares them.
     */
    private static MethodType copyType() {
        return MethodType.methodType(long.class, Object.class, Object.class, CopyOption[].class);
    }

    /**
     * Slot 30, one above the number in the name; every putEntry helper uses the slot one higher
     * than its number.
     */
    private static void putEntry29(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(30);
        if (link == null) {
            try {
                link = CallSiteLink.store(30, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(30, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by every putEntry helper: session, key and value, all typed Object, with no result.
     */
    private static MethodType threeObjectsVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Slot 31. It takes the Validator and returns the Session that receives all entries.
     */
    private static Session openSession(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(31);
        if (link == null) {
            try {
                link = CallSiteLink.store(31, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectToSessionType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(31, null, e);
            }
        }

        try { return (Session) ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static MethodType objectToSessionType() {
        return MethodType.methodType(Session.class, Object.class);
    }

    /**
     * Slot 32. The only helper without parameters, so its target is invoked with an empty argument
     * list.
     */
    private static Validator newValidator() {
        CallSiteLink link = CallSiteLink.cache.get(32);
        if (link == null) {
            try {
                link = CallSiteLink.store(32, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.validatorType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(32, null, e);
            }
        }

        try { return (Validator) ((CallSite) link.get()).getTarget().invokeExact(); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Zero-parameter type returning Validator.
     */
    private static MethodType validatorType() {
        return MethodType.methodType(Validator.class);
    }

    private static void putEntry32(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(33);
        if (link == null) {
            try {
                link = CallSiteLink.store(33, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(33, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry33(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(34);
        if (link == null) {
            try {
                link = CallSiteLink.store(34, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(34, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 35. The value it gets is chosen by the existence check in install.
     */
    private static void putEntry34(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(35);
        if (link == null) {
            try {
                link = CallSiteLink.store(35, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(35, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry35(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(36);
        if (link == null) {
            try {
                link = CallSiteLink.store(36, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(36, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry36(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(37);
        if (link == null) {
            try {
                link = CallSiteLink.store(37, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(37, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry37(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(38);
        if (link == null) {
            try {
                link = CallSiteLink.store(38, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(38, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry38(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(39);
        if (link == null) {
            try {
                link = CallSiteLink.store(39, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(39, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry39(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(40);
        if (link == null) {
            try {
                link = CallSiteLink.store(40, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(40, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry40(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(41);
        if (link == null) {
            try {
                link = CallSiteLink.store(41, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(41, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry41(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(42);
        if (link == null) {
            try {
                link = CallSiteLink.store(42, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(42, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry42(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(43);
        if (link == null) {
            try {
                link = CallSiteLink.store(43, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(43, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry43(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(44);
        if (link == null) {
            try {
                link = CallSiteLink.store(44, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(44, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry44(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(45);
        if (link == null) {
            try {
                link = CallSiteLink.store(45, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(45, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry45(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(46);
        if (link == null) {
            try {
                link = CallSiteLink.store(46, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(46, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 47. It receives settingsPath directly.
     */
    private static void putEntry46(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(47);
        if (link == null) {
            try {
                link = CallSiteLink.store(47, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(47, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry47(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(48);
        if (link == null) {
            try {
                link = CallSiteLink.store(48, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(48, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry48(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(49);
        if (link == null) {
            try {
                link = CallSiteLink.store(49, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(49, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 50. It resolves one segment under settingsPath, and its result is stored by putEntry48.
     */
    private static Path resolveTail(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(50);
        if (link == null) {
            try {
                link = CallSiteLink.store(50, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(50, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry50(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(51);
        if (link == null) {
            try {
                link = CallSiteLink.store(51, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(51, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 52. It is also based on settingsPath, and its result is stored by putEntry50.
     */
    private static Path resolveDir(Object p0, String[] p1) {
        CallSiteLink link = CallSiteLink.cache.get(52);
        if (link == null) {
            try {
                link = CallSiteLink.store(52, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.objectArrayToPathType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(52, null, e);
            }
        }

        try { return (Path) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry52(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(53);
        if (link == null) {
            try {
                link = CallSiteLink.store(53, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(53, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    private static void putEntry53(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(54);
        if (link == null) {
            try {
                link = CallSiteLink.store(54, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(54, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 55. It receives the Session class constants instead of decoded strings.
     */
    private static void putEntry54(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(55);
        if (link == null) {
            try {
                link = CallSiteLink.store(55, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(55, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 56. A true result makes install skip the argument.
     */
    private static boolean matches(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(56);
        if (link == null) {
            try {
                link = CallSiteLink.store(56, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsBooleanType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(56, null, e);
            }
        }

        try { return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Call-site type for matches.
     */
    private static MethodType twoObjectsBooleanType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Slot 57. It splits one argument with a decoded separator, and install reads the first two
     * elements of the returned array.
     */
    private static String[] splitEntry(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(57);
        if (link == null) {
            try {
                link = CallSiteLink.store(57, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsArrayType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(57, null, e);
            }
        }

        try { return (String[]) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Call-site type for splitEntry; the String[] return type must match the cast at invokeExact.
     */
    private static MethodType twoObjectsArrayType() {
        return MethodType.methodType(String[].class, Object.class, Object.class);
    }

    /**
     * Slot 58. It writes one argument's pair and is the only putEntry helper whose key is not a
     * decoded constant.
     */
    private static void putEntry57(Object p0, Object p1, Object p2) {
        CallSiteLink link = CallSiteLink.cache.get(58);
        if (link == null) {
            try {
                link = CallSiteLink.store(58, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.threeObjectsVoidType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(58, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0, p1, p2); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 59. It runs before releaseValidator on the same Validator.
     */
    private static void closeValidator(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(59);
        if (link == null) {
            try {
                link = CallSiteLink.store(59, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.voidOneObjectType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(59, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Shared by closeValidator and releaseValidator.
     */
    private static MethodType voidOneObjectType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 60. The last call install makes.
     */
    private static void releaseValidator(Object p0) {
        CallSiteLink link = CallSiteLink.cache.get(60);
        if (link == null) {
            try {
                link = CallSiteLink.store(60, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.voidOneObjectType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(60, null, e);
            }
        }

        try { ((CallSite) link.get()).getTarget().invokeExact(p0); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Slot 61, the highest index, which is why the cache has 62 slots. It is called only from
     * openResource.
     */
    private static InputStream openStream(Object p0, Object p1) {
        CallSiteLink link = CallSiteLink.cache.get(61);
        if (link == null) {
            try {
                link = CallSiteLink.store(61, CallSiteLink.createCallSite(Installer.bootstrapHandle(), MethodHandles.lookup(), "", Installer.twoObjectsStreamType(), ""), null);
            } catch (LinkageError e) {
                link = CallSiteLink.store(61, null, e);
            }
        }

        try { return (InputStream) ((CallSite) link.get()).getTarget().invokeExact(p0, p1); } catch (Throwable e) { throw CallSiteLink.rethrowUnchecked(e);}
    }

    /**
     * Call-site type for openStream.
     */
    private static MethodType twoObjectsStreamType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }

    /**
     * Holds one linking outcome per slot, either a value or the LinkageError met while producing
     * it. The outcome is never replaced once set.
     */
    private static final class CallSiteLink {
        /**
         * Indexes 0 through 61 are each claimed by exactly one helper. If two helpers shared an
         * index, the second would reuse the first one's target, or fail at invokeExact when the
         * types differ.
         */
        static final AtomicReferenceArray<CallSiteLink> cache = new AtomicReferenceArray<>(62);

        /**
         * A CallSite for most slots and a MethodHandle for slot 1; null when error is set.
         */
        final Object value;
        /**
         * Non-null only when linking failed.
         */
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet writes only into an empty slot, so the first outcome wins, even a failure.
         * The re-read returns whichever outcome is stored, which may not be the one just built.
         */
        static CallSiteLink store(int idx, Object value, LinkageError error) {
            cache.compareAndSet(idx, null, new CallSiteLink(value, error));
            return cache.get(idx);
        }

        /**
         * Throws the stored error on every call, so a failed link is not retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args holds lookup, name, type and data in bootstrap's parameter order, so args[2] is the
         * MethodType the call site must have.
         */
        static 	Object createCallSite(MethodHandle boot, Object... args) {
            try {
                // invokeWithArguments spreads args over the bootstrap handle's four parameters.
                Object site = (Object)boot.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite.
                if( ! (site instanceof CallSite) ) throw new ClassCastException();
                // Keeps the helpers' invokeExact calls valid: the target type must equal the
                // requested type exactly, not merely be convertible to it.
                if( ! ((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Runs a bootstrap that returns a value instead of a call site. It requires at least two
         * parameters with a Lookup first, then passes the result through an identity handle for
         * the Class in args[2], which casts it to that class. A value of the wrong class ends as a
         * BootstrapMethodError.
         */
        static	Object constant(MethodHandle boot, Object... args) {
            try {
                if( boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity(((Class<?>)args[2])).invoke(boot.invokeWithArguments(args));
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective failure to a LinkageError so that it can be cached in a CallSiteLink.
         */
        static	LinkageError toLinkageError(ReflectiveOperationException exe){
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if(exe.getCause() instanceof LinkageError) return (LinkageError)exe.getCause();
            // IncompatibleClassChangeError is the default for other kinds. The checks below
            // replace it for three specific kinds; for example a NoSuchMethodException becomes a
            // NoSuchMethodError with the same message.
            LinkageError le = new IncompatibleClassChangeError(exe.getMessage());
            if(exe instanceof IllegalAccessException) le = new IllegalAccessError(exe.getMessage());
            if(exe instanceof NoSuchMethodException) le = new NoSuchMethodError(exe.getMessage());
            if(exe instanceof NoSuchFieldException) le = new NoSuchFieldError(exe.getMessage());
            // The cause is set to the reflective exception's own cause when there is one,
            // otherwise to the reflective exception itself.
            le.initCause( exe.getCause() != null ? exe.getCause():exe);
            return le;
        }

        /**
         * Does the same unchecked rethrow as Installer's rethrowUnchecked; the helpers use this
         * copy.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T { throw (T) e;}
    }

}
