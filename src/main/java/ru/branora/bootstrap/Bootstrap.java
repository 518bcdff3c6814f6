/*
 * Prepares and runs an installation: extractAndConfigure takes an install directory from the
 * arguments or derives one from the working directory, builds a path list in a StringBuilder,
 * copies a class resource to a file under a subdirectory, then opens a Session on a new Validator,
 * fills it with settings and forwards argument pairs before the begin and commit calls. Most of
 * its calls go through private static wrappers that, on first use, link a CallSite by invoking the
 * handle from bootstrapHandle and cache either that site or the LinkageError raised in their own
 * slot of CallSiteCell.cells. The bootstrap method turns an encoded string into a class name,
 * member name and descriptor, finds a static or virtual method with the given lookup and adapts it
 * to the requested MethodType. Slots are filled at most once, so the first outcome of linking,
 * good or failed, sticks for the life of the class.
 */
package ru.branora.bootstrap;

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
import ru.branora.archive.Session;
import ru.branora.archive.ResourceStream;
import ru.branora.archive.Validator;

/**
 * Every member shown is static, so extractAndConfigure runs without an instance; shared state
 * lives only in the log field and in the CallSiteCell.cells slots.
 */
public class Bootstrap extends InstallerBase {
    /**
     * Used once, for the warning about a missing settings file, with settingsPath as its single
     * argument.
     */
    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

    /**
     * Expects args to be non-null: the whole array goes to installDirArgument, and args.length is
     * read directly for the loop that forwards argument pairs.
     */
    public static void extractAndConfigure(String... args) {
        // A null result here is the signal to fall back to a directory under the working
        // directory, chosen below.
        String installDir = installDirArgument(args);
        // The working directory text comes from a lookup routed through slot 2, fed a decoded
        // constant.
        String workingDir = systemProperty(Strings.Decoder.decode(""));
        File currentDir;
        // The assignment inside the call keeps the File from slot 4 in currentDir while
        // currentDirPath receives the String that slot 3 returns for it.
        String currentDirPath = canonicalPath(currentDir = canonicalFile(new File(workingDir)));
        // Only when no install directory came from the arguments; on such runs slot 5 is linked,
        // otherwise it never is.
        if (installDir == null) {
            installDir = resolveDirectory(currentDirPath, new String[]{Strings.Decoder.decode("")}).toString();
        }
        Path pluginDir;
        // pluginDir stays a Path because it is appended to the path list as an object below, while
        // pluginPath is its String form stored in the session later.
        String pluginPath = pathText(pluginDir = resolvePath(installDir, new String[]{Strings.Decoder.decode("")}));

        // pathList is built by three chained statements and one standalone append, then read once
        // by builderText after the last append.
        StringBuilder pathList;
        // Nested calls run innermost first, so the text order is appendThird's fragment, then the
        // two-segment path under installDir from slot 11 as a String, then appendSecond's
        // fragment; for fragments a and b around path p the builder holds a + p + b, provided each
        // target appends to and returns the same builder.
        appendSecond(appendFirst(appendThird(pathList = new StringBuilder(), Strings.Decoder.decode("")),
                resolveSecond(installDir, new String[]{Strings.Decoder.decode(""), Strings.Decoder.decode("")}).toString()),
                Strings.Decoder.decode(""));
        // Its return value is dropped, so this step relies on the target appending into pathList
        // itself rather than handing back a different builder.
        appendFourth(pathList, Strings.Decoder.decode(""));
        // Order inside the builder: appendSixth's fragment, then pluginDir passed as a Path
        // object, then appendSeventh's fragment; how the Path turns into text is up to the linked
        // target.
        appendSeventh(appendFifth(appendSixth(pathList, Strings.Decoder.decode("")), pluginDir), Strings.Decoder.decode(""));
        // Adds a fragment, the installDir string and another fragment, in that order, through
        // slots 18, 17 and 16.
        appendTwelfth(appendEleventh(appendEighth(pathList, Strings.Decoder.decode("")), installDir), Strings.Decoder.decode(""));
        // Ends the list with a fragment followed by installDir, through slots 20 and 19, so
        // installDir is the last piece appended.
        appendTenth(appendNinth(pathList, Strings.Decoder.decode("")), installDir);
        // Read after the final append; anything appended to pathList later would not reach
        // pathListString.
        String pathListString = builderText(pathList);

        // Three further locations under installDir, each through its own slot: binDir joins two
        // segments, logsDir and binSubDir one each, and the last two are reused below as bases for
        // other paths.
        String binDir = resolveFifth(installDir, new String[]{Strings.Decoder.decode(""), Strings.Decoder.decode("")}).toString();
        String logsDir = resolveSixth(installDir, new String[]{Strings.Decoder.decode("")}).toString();
        String binSubDir = resolveSeventh(installDir, new String[]{Strings.Decoder.decode("")}).toString();

        String settingsPath;
        // settingsPath is assigned inside the condition, so it holds the four-segment path under
        // currentDirPath even when the check fails; resolveThird with an empty array and toFile
        // turn that string back into a File for fileExists.
        if (!fileExists(resolveThird(settingsPath = resolveEighth(currentDirPath,
                new String[]{Strings.Decoder.decode(""), Strings.Decoder.decode(""),
                        Strings.Decoder.decode(""), Strings.Decoder.decode("")}).toString(), new String[0]).toFile())) {
            // Logged before the fallback replaces settingsPath, so the message carries the path
            // that was missing, not the fallback.
            log.warn(Strings.Decoder.decode(""), settingsPath);
            // The fallback is stored later under the same setting a found file would have used.
            settingsPath = Strings.Decoder.decode("");
        }

        // open wraps whatever slot 61 returns in a ResourceStream; any Throwable, checked or not,
        // leaves open unchanged.
        InputStream resourceStream = open(Bootstrap.class, Strings.Decoder.decode(""));
        Path archivePath;
        // archivePath is one segment under binSubDir; ensureDirectories is applied to it before
        // the copy writes there.
        ensureDirectories(archivePath = resolveNinth(binSubDir, new String[]{Strings.Decoder.decode("")}));
        // An empty CopyOption array passes no options to the linked target, so handling of an
        // existing file at archivePath follows that target's defaults; the returned count is
        // discarded.
        copyStream(resourceStream, archivePath, new CopyOption[0]);

        Validator validator;
        Session session;
        // Order matters: slot 33 builds the validator, slot 32 derives the session from it, and
        // the first value stored is archivePath's string form, before any other setting.
        setSessionValue(session = openSession(validator = newValidator()), Strings.Decoder.decode(""), archivePath.toString());
        // From here to the last fixed setting each put goes through its own slot, from 34 upward;
        // keys and most values are decoded constants, and some values carry the paths computed
        // above.
        putSettingA(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingB(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        // Either the found settings file path or the fallback chosen when it was missing.
        putSettingC(session, Strings.Decoder.decode(""), settingsPath);
        // pluginPath, the String form of pluginDir.
        putSettingD(session, Strings.Decoder.decode(""), pluginPath);
        // binDir, the two-segment location under installDir.
        putSettingE(session, Strings.Decoder.decode(""), binDir);
        // The full text assembled in pathList.
        putSettingF(session, Strings.Decoder.decode(""), pathListString);
        putSettingG(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingH(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingI(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingJ(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingK(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingL(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingM(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        putSettingN(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        // logsDir itself; the next two path-valued settings are single segments under it.
        putSettingO(session, Strings.Decoder.decode(""), logsDir);
        putSettingP(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        // Arguments are evaluated first, so slot 51 resolves the path before the put through slot
        // 50 runs.
        putSettingQ(session, Strings.Decoder.decode(""), resolveTenth(logsDir, new String[]{Strings.Decoder.decode("")}).toString());
        // Same pattern: slot 53 resolves the path, then slot 52 stores it.
        putSettingR(session, Strings.Decoder.decode(""), resolveEleventh(logsDir, new String[]{Strings.Decoder.decode("")}).toString());
        putSettingS(session, Strings.Decoder.decode(""), Strings.Decoder.decode(""));
        // binSubDir, the directory that also holds the extracted file.
        putSettingT(session, Strings.Decoder.decode(""), binSubDir);

        // Remaining arguments are key/value pairs passed straight to the session
        String[] argList = args;
        // Every element is inspected, including any that installDirArgument may already have used;
        // there is no skip of a leading argument.
        int length = args.length;
        for (int i = 0; i < length; i++) {
            String[] keyValue;
            String key;
            // keyValue[1] is read without a length check, so splitPair must return at least two
            // elements for every argument whose key fails matches; an argument whose key does
            // match the decoded constant is skipped and never reaches the session.
            if (!matches(key = (keyValue = splitPair(argList[i], Strings.Decoder.decode("")))[0], Strings.Decoder.decode(""))) {
                // Pairs are stored after all fixed settings, so a pair whose key equals an earlier
                // one reaches the session last.
                putSettingU(session, key, keyValue[1]);
            }
        }
        // Both final calls take the validator, not the session, and run only after every setting
        // and argument pair has been stored; beginInstall comes before commitInstall.
        beginInstall(validator);
        commitInstall(validator);
    }

    /**
     * Wraps resourceStream's result in a ResourceStream and routes any Throwable through rethrow,
     * so checked exceptions escape without a throws clause.
     */
    static InputStream open(Class<?> cls, String s) {
        try {
            return new ResourceStream(resourceStream(cls, s));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Links a call site from an encoded target description: name supplies the key, encoded is
     * decoded in place, and the result names a class, a member and a descriptor. Only the first
     * eight chars of name are read, so a shorter name throws inside the try and ends in
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType, String encoded) {
        boolean z = true;
        Exception exc = null;
        // z is cleared at the start of the first pass and never set again, so the body runs once;
        // after an exception the continue re-tests z, the loop ends and the error below is thrown.
        while (z) {
            MethodHandle handle;
            try {
                z = false;
                // h0 to h3 start at zero on every call and are not reset between blocks, so each
                // eight-char block's mask depends on all earlier mixing rounds.
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Packs name's first eight chars into four ints, odd index in the high half: for a
                // name starting with 'A','B', key[0] is 66 << 16 | 65, which is 0x00420041.
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // toCharArray gives a fresh array, so decoding in place leaves encoded itself
                // untouched.
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // A new 48-round mix runs before positions 0, 8, 16 and so on; positions 1 to
                    // 7 of a block reuse the same four values.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // round % 4 cycles through key[0] to key[3] and adding round makes
                            // each step differ; the shifts are arithmetic and int sums wrap on
                            // overflow, as Java defines.
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 use the top 16 bits of h0 or h2, the others the low
                    // 16 bits of h1 or h3, because the char cast keeps only the low 16 bits;
                    // positions 4 to 7 repeat the pattern of 0 to 3.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (h1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (h3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (h1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (h3 ^ chars[pos]);
                            break;
                        // pos is never negative, so pos % 8 always hits one of the cases above.
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] is a kind tag, chars[1] the class name length n, the
                // next n chars the class name, chars[n + 2] the member name length m, the next m
                // chars the member name, and the rest the method descriptor.
                int classNameLength = chars[1];
                String className = new String(chars, 2, classNameLength);
                // Class.forName loads and initialises the class through Bootstrap's defining
                // loader before any member is looked up.
                Class reference = Class.forName(className);

                MethodHandle methodHandle = null;
                // A tag of 184 selects a static lookup; any other value selects a virtual one.
                switch (chars[0]) {
                    case 184:
                        // Worked example: with n = 5 and m = 3 in a 20-char decoded array, the
                        // class occupies 2 to 6, m sits at 7, the member name at 8 to 10, and the
                        // descriptor starts at 11 and runs 20 - 11 = 9 chars.
                        String memberName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
                        String descriptor = new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3));

                        // The descriptor is parsed with Bootstrap's class loader, so every type it
                        // names must be visible there.
                        methodHandle = lookup.findStatic(reference, memberName, MethodType.fromMethodDescriptorString(descriptor, Bootstrap.class.getClassLoader()));
                        break;
                    default:
                        // Same layout as the static case; for a virtual lookup the receiver
                        // becomes the handle's first parameter.
                        methodHandle = lookup.findVirtual(reference, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Bootstrap.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type, inserting casts for Object
                // parameters; an incompatible type throws here and is caught below.
                handle = methodHandle.asType(methodType);
            } catch (Exception e) {
                exc = e;
                continue;
            }
            // ConstantCallSite fixes the target, so later invocations skip all decoding.
            return new ConstantCallSite(handle);
        }
        // Reached only after an exception, and the error is thrown without a cause attached.
        throw new BootstrapMethodError();
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x), and the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 wrapper and the model for those below: read the cell, link once if empty, then invoke
     * the site's target with invokeExact. Its type (String[])String must match the parameter and
     * return types written at the invokeExact call, or the call fails with
     * WrongMethodTypeException.
     */
    private static String installDirArgument(String[] args) {
        // A null cell means not linked yet; a cell holding an error means linking failed, and get
        // rethrows that error on every later call.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // site invokes the bootstrap handle with lookup, name, type and encoded text and
                // checks that the returned target's type equals argumentsType; threads racing here
                // all end with whichever cell keep stored first.
                linked = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", argumentsType(), ""),
                        null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so linking failures are cached rather
                // than retried and a failing call site fails the same way each time.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // The (String) cast sets the symbolic return type invokeExact checks; without it the
            // expected return type becomes Object and the exact match fails.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(args);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable as it is, checked or not, so callers see the
            // original exception type.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the static method handle given to every site call below; it is found on
     * Bootstrap with bootstrapType, and a failed lookup is turned into a LinkageError by failure
     * and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                // findStatic reports failures as ReflectiveOperationException; converting them
                // lets the cell's error field, typed LinkageError, hold them.
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // A cached error is thrown here as a LinkageError, which the calling wrapper's catch then
        // stores in its own slot as well.
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType and String in, Object out: the same shape as the bootstrap
     * method's parameters.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * Type for slot 0: one String[] in, one String out.
     */
    private static MethodType argumentsType() {
        return MethodType.methodType(String.class, String[].class);
    }

    /**
     * Slot 2, typed (Object)String; given a decoded constant, its result becomes the working
     * directory text.
     */
    private static String systemProperty(Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by the one-argument String-returning wrappers: slots 2, 3, 6 and 21.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 3; the File from slot 4 arrives as an Object, so any argument type passes compile-time
     * checks and a mismatch shows up only when the adapted handle casts it.
     */
    private static String canonicalPath(Object file) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 4, typed (Object)File; it receives the File built from the working directory text and
     * its result is kept for the conversion in slot 3.
     */
    private static File canonicalFile(Object file) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 4.
     */
    private static MethodType fileType() {
        return MethodType.methodType(File.class, Object.class);
    }

    /**
     * Slot 5, typed (Object,String[])Path; called only when no install directory came from the
     * arguments.
     */
    private static Path resolveDirectory(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by the path-joining wrappers, slots 5, 7, 11, 22, 23, 24, 26, 27, 29, 51 and 53; the
     * String[] parameter keeps its array type so the segments are passed as one argument.
     */
    private static MethodType pathType() {
        return MethodType.methodType(Path.class, Object.class, String[].class);
    }

    /**
     * Slot 6; turns pluginDir into the String stored in the session.
     */
    private static String pathText(Object path) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 7; joins one segment under installDir, which is by then the argument value or the
     * fallback's toString text.
     */
    private static Path resolvePath(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 8; last of the three appends in the first chain.
     */
    private static StringBuilder appendSecond(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by every append wrapper, slots 8 to 10 and 12 to 20; both parameters are Object so
     * Strings and the Path in pluginDir go through the same type.
     */
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 9; middle step of the first chain, given the joined path string from slot 11.
     */
    private static StringBuilder appendFirst(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 10; the first append of all, applied to the fresh builder.
     */
    private static StringBuilder appendThird(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 11; its Path is converted with toString before being appended.
     */
    private static Path resolveSecond(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 12; the one append whose returned builder is not used.
     */
    private static StringBuilder appendFourth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 13; adds the fragment that follows pluginDir.
     */
    private static StringBuilder appendSeventh(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 14; receives pluginDir as a Path object, not its String form.
     */
    private static StringBuilder appendFifth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 15; first append in the chain around pluginDir.
     */
    private static StringBuilder appendSixth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 16; closes the chain that inserts installDir after appendEighth's fragment.
     */
    private static StringBuilder appendTwelfth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 17; appends installDir in the middle of its chain.
     */
    private static StringBuilder appendEleventh(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 18; opens that chain.
     */
    private static StringBuilder appendEighth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 19; appends installDir as the last piece of the list.
     */
    private static StringBuilder appendTenth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(19,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 20; the fragment just before that final installDir.
     */
    private static StringBuilder appendNinth(Object sb, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(20,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(sb, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 21; reads the finished text once all appends are done.
     */
    private static String builderText(Object sb) {
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(21,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 22; two segments under installDir, giving binDir.
     */
    private static Path resolveFifth(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 23; one segment under installDir, giving logsDir.
     */
    private static Path resolveSixth(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(23,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(23, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 24; one segment under installDir, giving binSubDir, base of the extracted file's
     * location.
     */
    private static Path resolveSeventh(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(24,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(24, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 25, typed (Object)boolean; its result alone decides whether the settings path is
     * replaced by the fallback.
     */
    private static boolean fileExists(Object file) {
        CallSiteCell linked = CallSiteCell.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(25,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(25, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by slots 25 and 28, the two one-argument boolean wrappers.
     */
    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Slot 26; called only with an empty array, giving a Path whose toFile result is checked by
     * slot 25.
     */
    private static Path resolveThird(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(26,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(26, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 27; joins four decoded segments under the working directory path to form the settings
     * file location.
     */
    private static Path resolveEighth(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(27,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(27, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 28; applied to archivePath before the copy, and the caller does not read its boolean.
     */
    private static boolean ensureDirectories(Object path) {
        CallSiteCell linked = CallSiteCell.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(28,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(28, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 29; one segment under binSubDir, giving archivePath.
     */
    private static Path resolveNinth(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(29,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(29, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 30, typed (Object,Object,CopyOption[])long; the CopyOption[] parameter keeps its own
     * type so the options go through as one array argument.
     */
    private static long copyStream(Object source, Object target, CopyOption[] options) {
        CallSiteCell linked = CallSiteCell.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(30,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(30, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(source, target, options);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 30.
     */
    private static MethodType copyType() {
        return MethodType.methodType(long.class, Object.class, Object.class, CopyOption[].class);
    }

    /**
     * Slot 31; first value written into the session, the archive location.
     */
    private static void setSessionValue(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(31,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(31, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by every three-argument setter: slots 31, 34 to 50, 52, 54, 55 and 58, each taking
     * session, key and value as Object and returning nothing.
     */
    private static MethodType voidType() {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    /**
     * Slot 32; derives the Session from the validator built by slot 33, which is evaluated first
     * as the argument.
     */
    private static Session openSession(Object validator) {
        CallSiteCell linked = CallSiteCell.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(32,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(32, null, error);
            }
        }
        try {
            return (Session) ((CallSite) linked.get()).getTarget().invokeExact(validator);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 32.
     */
    private static MethodType sessionType() {
        return MethodType.methodType(Session.class, Object.class);
    }

    /**
     * Slot 33, the only wrapper without arguments; its type is ()Validator.
     */
    private static Validator newValidator() {
        CallSiteCell linked = CallSiteCell.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(33,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(33, null, error);
            }
        }
        try {
            return (Validator) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 33.
     */
    private static MethodType validatorType() {
        return MethodType.methodType(Validator.class);
    }

    /**
     * Slot 34; first of the fixed decoded key and value pairs.
     */
    private static void putSettingA(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(34,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(34, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 35; a decoded key with a decoded value.
     */
    private static void putSettingB(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(35,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 36; stores settingsPath, either the found file or the fallback.
     */
    private static void putSettingC(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(36,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 37; stores pluginPath.
     */
    private static void putSettingD(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(37,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 38; stores binDir.
     */
    private static void putSettingE(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(38,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 39; stores the assembled path list text.
     */
    private static void putSettingF(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(39,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(39, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 40; first of eight consecutive setters, slots 40 to 47, whose key and value are both
     * decoded constants.
     */
    private static void putSettingG(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(40,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(40, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 41; its own cell means a link failure here is cached apart from slot 40.
     */
    private static void putSettingH(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(41,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(41, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 42; linked on first use like the rest, only when extractAndConfigure reaches it.
     */
    private static void putSettingI(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(42,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(42, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 43; a decoded key with a decoded value.
     */
    private static void putSettingJ(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(43,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(43, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 44; a decoded key with a decoded value.
     */
    private static void putSettingK(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(44,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(44, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 45; a decoded key with a decoded value.
     */
    private static void putSettingL(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(45,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(45, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 46; a decoded key with a decoded value.
     */
    private static void putSettingM(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(46,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(46, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 47; last of the run of constant-only setters before logsDir.
     */
    private static void putSettingN(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(47,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(47, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 48; stores logsDir.
     */
    private static void putSettingO(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(48,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(48, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 49; a decoded key and value placed between logsDir and the two paths under it.
     */
    private static void putSettingP(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(49,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(49, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 50; stores a path under logsDir built by slot 51.
     */
    private static void putSettingQ(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(50,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(50, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 51; one segment under logsDir.
     */
    private static Path resolveTenth(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(51,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(51, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 52; stores the path from slot 53.
     */
    private static void putSettingR(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(52,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 53; another single segment under logsDir.
     */
    private static Path resolveEleventh(Object first, String[] more) {
        CallSiteCell linked = CallSiteCell.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(53,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(53, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 54; last setter whose value is a decoded constant.
     */
    private static void putSettingS(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(54,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(54, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 55; stores binSubDir, the last fixed setting before the argument pairs.
     */
    private static void putSettingT(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(55,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(55, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 56, typed (Object,Object)boolean; a true result makes the loop skip that argument pair.
     */
    private static boolean matches(Object value, Object other) {
        CallSiteCell linked = CallSiteCell.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(56,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", comparisonType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(56, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, other);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 56.
     */
    private static MethodType comparisonType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Slot 57, typed (Object,Object)String[]; the caller reads elements 0 and 1 of the returned
     * array.
     */
    private static String[] splitPair(Object text, Object separator) {
        CallSiteCell linked = CallSiteCell.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(57,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", splitType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(57, null, error);
            }
        }
        try {
            return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(text, separator);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 57.
     */
    private static MethodType splitType() {
        return MethodType.methodType(String[].class, Object.class, Object.class);
    }

    /**
     * Slot 58; stores each forwarded key with its value, linking on the first argument that is not
     * skipped.
     */
    private static void putSettingU(Object session, Object key, Object value) {
        CallSiteCell linked = CallSiteCell.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(58,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(58, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(session, key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 59, typed (Object)void; called on the validator once the session is filled.
     */
    private static void beginInstall(Object validator) {
        CallSiteCell linked = CallSiteCell.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(59,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(59, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(validator);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Shared by slots 59 and 60.
     */
    private static MethodType actionType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 60; follows slot 59 on the same validator and is the last step of extractAndConfigure.
     */
    private static void commitInstall(Object validator) {
        CallSiteCell linked = CallSiteCell.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(60,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(60, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(validator);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 61, the highest slot, typed (Object,Object)InputStream; reached through open with the
     * class and a decoded resource name.
     */
    private static InputStream resourceStream(Object cls, Object name) {
        CallSiteCell linked = CallSiteCell.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(61,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(61, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(cls, name);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Used only by slot 61.
     */
    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }

    /**
     * Holds one linking outcome: each keep call in this class passes either a value with a null
     * error or a null value with an error.
     */
    private static final class CallSiteCell {
        /**
         * 62 slots, indices 0 to 61, one per wrapper; a new wrapper needs a new index and a larger
         * array, since index 62 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(62);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first writer wins; reading back returns the
         * stored cell even when this call lost the race, so all threads use one outcome.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) linkageError = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when there is one, else the exception itself,
            // so the lookup failure's stack trace is kept.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Throws the stored error on every call, so a failed slot fails at once without relinking.
         */
        Object get() {
            if (error != null) throw error;

            return value;
        }

        /**
         * Calls a bootstrap handle whose first parameter is a Lookup and returns its result passed
         * through identity on arguments[2], read as a Class; a handle with fewer than two
         * parameters or another first parameter gives BootstrapMethodError.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // invoke on the identity handle casts the result to the class in arguments[2]; a
                // mismatch throws ClassCastException, which the catch below wraps.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                // Errors, including BootstrapMethodError raised by the handle, pass through
                // unwrapped.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs a bootstrap handle and demands a CallSite whose target type equals arguments[2],
         * the MethodType the calling wrapper will use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite becomes ClassCastException and is wrapped below
                // into BootstrapMethodError.
                if (!(result instanceof CallSite)) throw new ClassCastException();

                Object methodHandle = ((CallSite) result).getTarget();
                // Exact equality is required: for slot 2 the target must be (Object)String, not
                // (String)String, because the wrapper's invokeExact uses the former.
                if (!(((MethodHandle) methodHandle).type().equals(arguments[2]))) throw new WrongMethodTypeException();

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Non-Error failures are wrapped, so the wrappers only need to catch LinkageError,
                // of which BootstrapMethodError is a subclass.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Same unchecked rethrow as rethrow; the wrappers' invocation catches use it so a target's
         * checked exception escapes unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
