/*
 * Writes report text files for a Validator and logs a summary, with every library and project call
 * routed through a call site that is linked on first use. export calls writeFile four times.
 * writeFile resolves an output directory from the validator's session, prepares the target file,
 * builds its text with render and writes it. Each private wrapper owns a fixed index into
 * CallSiteLink.cells; on its first call it runs bootstrap through bootstrapHandle, which decodes
 * an owner, a method name and a descriptor and binds a ConstantCallSite. Later calls reuse what
 * was stored, and a linkage failure is stored the same way and rethrown each time, so a cell's
 * stored outcome never changes once set.
 */
package ru.branora.archive;

import java.io.BufferedWriter;
import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Calls go through lazily linked call sites; each one is resolved by bootstrap and cached in CallSiteLink.cells.
public final class ReportExporter {
    /**
     * Log output from this class is recorded under the logger category of AbstractTask.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractTask.class);

    /**
     * Runs four writeFile passes, each with its own decoded subject and file name, then logs one
     * message. Each pass resolves the output directory again, so the four files share a directory
     * only if that session value stays the same between calls. A failure in any pass propagates
     * and skips the remaining passes and the log line.
     */
    public static void export(Validator validator) {
        writeFile(validator, AbstractTask.StringCodec.decode(""),
                AbstractTask.StringCodec.decode(""));
        writeFile(validator, AbstractTask.StringCodec.decode(""),
                AbstractTask.StringCodec.decode(""));
        writeFile(validator, AbstractTask.StringCodec.decode(""),
                AbstractTask.StringCodec.decode(""));
        writeFile(validator, AbstractTask.StringCodec.decode(""),
                AbstractTask.StringCodec.decode(""));
        // The two placeholder values come through separately linked cells (0 and 3), and the
        // session is fetched twice, through cells 2 and 4.
        log.info(AbstractTask.StringCodec.decode(""),
                sessionValue(sessionOf(validator), AbstractTask.StringCodec.decode("")),
                sessionValue2(sessionOf2(validator), AbstractTask.StringCodec.decode("")));
    }

    /**
     * Prepares the directory and file, renders the text and writes it, then closes the writer in
     * the same order try-with-resources would: a write failure is rethrown after the close, with
     * any close failure attached to it as suppressed.
     */
    private static void writeFile(Validator validator, String subject, String fileName) {
        // The output directory is a string read from the session through cell 7, using a session
        // obtained through cell 8.
        String dir = sessionKey(sessionOf3(validator), AbstractTask.StringCodec.decode(""));
        // The directory step gets the whole directory string with no extra name parts and no file
        // attributes, and its returned Path is not used.
        ReportExporter.createDirectories(ReportExporter.pathOf(dir, new String[0]), new FileAttribute[0]);
        // target joins dir and fileName, and it is turned into a Path separately for each of the
        // three following calls, through cells 10, 12 and 14.
        File target = new File(dir, fileName);
        ReportExporter.exists(ReportExporter.toPath(target));
        // The file step receives no attributes; if it throws, no writer has been opened yet, so
        // there is nothing to close.
        ReportExporter.createFile(ReportExporter.toPath2(target), new FileAttribute[0]);
        // The text is built before the writer is opened, so a failure while rendering leaves no
        // writer open.
        String body = ReportExporter.render(validator, subject);
        // The writer uses UTF-8 and no open options; from here on it has to be closed on every
        // path out of the method.
        BufferedWriter writer = ReportExporter.newWriter(ReportExporter.toPath3(target), StandardCharsets.UTF_8, new OpenOption[0]);
        // primary keeps the exception thrown by the write so that a later close failure can be
        // attached to it instead of replacing it.
        Throwable primary = null;
        try {
            try {
                ReportExporter.write(writer, body);
            } catch (Throwable ex) {
                primary = ex;
                throw ex;
            }
        } catch (Throwable ex) {
            // Closing happens only for a non-null writer, and the caught exception is rethrown
            // afterwards in every case.
            if (writer != null) {
                if (primary != null) {
                    try {
                        // A close failure here does not mask the write failure: it is added to
                        // primary as suppressed, and the original exception is what leaves the
                        // method.
                        ReportExporter.closeChecked(writer);
                    } catch (Throwable suppressed) {
                        ReportExporter.addSuppressed(primary, suppressed);
                    }
                } else {
                    ReportExporter.close(writer);
                }
            }
            throw ex;
        }
        // On the success path the writer is closed once through cell 19. An exception from this
        // close reaches the caller directly, because there is no earlier failure to attach it to.
        if (writer != null) {
            ReportExporter.closeAfter(writer);
        }
    }

    /**
     * Builds the report text. It starts with a header and a fixed line, then the subject followed
     * by a session value. Only when the startsWith check on subject returns true does it add one
     * line per module entry that passes three filters. Each appending call returns a StringBuilder
     * that later calls may continue on, and sb is converted to the returned String at the end.
     */
    private static String render(Validator validator, String subject) {
        Session session = sessionOf4(validator);
        StringBuilder sb = new StringBuilder();
        append(sb, sessionHeader(session, Messages.StringCodec.decode("")));
        append2(sb, Messages.StringCodec.decode(""));
        // append4 runs first and appends subject. sessionKey2 is evaluated only after it returns,
        // and then append3 appends that value to the builder append4 returned.
        append3(append4(sb, subject), sessionKey2(session, Messages.StringCodec.decode("")));
        if (ReportExporter.startsWith(subject, Messages.StringCodec.decode(""))) {
            // session.modules is read directly as a field, so a null session throws
            // NullPointerException here. The entries come back as a raw Set and are iterated
            // without generics.
            Iterator iterator = entriesOf(session.modules).iterator();
            while (iterator.hasNext()) {
                // Each element is cast to String, so an element of any other type stops the report
                // with ClassCastException.
                String item = (String) iterator.next();
                // An item is skipped as soon as one of the three checks returns true. Because &&
                // short-circuits, later checks are not called for an item an earlier check already
                // excluded.
                if (!check1(item, Messages.StringCodec.decode(""))
                        && !check2(item, Messages.StringCodec.decode(""))
                        && !check3(item, Messages.StringCodec.decode(""))) {
                    // Java evaluates the innermost call first, so each line is built in this
                    // order: a decoded literal, the item, another decoded literal, then the
                    // session value for that item. That value is looked up only after the first
                    // three pieces are appended.
                    append5(append6(append7(append8(sb, Messages.StringCodec.decode("")), item),
                            Messages.StringCodec.decode("")), sessionKey3(session, item));
                }
            }
        }
        return ReportExporter.toText(sb);
    }

    // Decodes the owner class, method name and descriptor from the encoded string and links
    // a static or virtual method to a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        MethodHandle handle;
        try {
            // The four 32-bit state words start at zero on every call, so the same key and encoded
            // text always decode to the same characters.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] keyWords = new int[4];
            char[] keyChars = key.toCharArray();
            // The first eight characters of key are packed two per int, with the higher index in
            // the high half; for example, chars 0x0041 and 0x0042 at positions 0 and 1 give
            // 0x00420041. A key shorter than eight characters throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into
            // BootstrapMethodError. Characters past the eighth are ignored.
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            // The text is decoded in place, one char at a time, by XOR with bits taken from the
            // state words.
            for (int i = 0; i < length; i++) {
                // The state advances by 48 mixing rounds before each block of eight characters, at
                // i = 0, 8, 16 and so on. It is never reset, so each block's masks depend on all
                // earlier rounds. Int overflow wraps silently, and >> keeps the sign.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Rounds cycle through the four key words with round % 4 and add the round
                        // number. state0 and state1 feed each other, as do state2 and state3, so
                        // the two pairs evolve independently.
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Within a block, positions 0 and 4 use the high half of state0, 1 and 5 the low
                // half of state1, 2 and 6 the high half of state2, and 3 and 7 the low half of
                // state3. The (char) cast keeps the low 16 bits of the XOR. The state does not
                // change inside a block, so each of these position pairs gets the same mask.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded text is laid out as follows. chars[0] is a kind code and chars[1] is the
            // owner name length n. The owner name fills positions 2 to n+1, position n+2 holds the
            // method name length m, the name fills n+3 to n+m+2, and the descriptor runs from
            // n+m+3 to the end. For example, with n = 5 and m = 3, the owner is chars 2 to 6, the
            // name is chars 8 to 10 and the descriptor starts at 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle found;
            // Any kind code other than 184 is looked up as a virtual method, whose handle takes
            // the receiver as its first parameter, before the declared ones.
            switch (chars[0]) {
                // 184 is the invokestatic opcode
                case 184:
                    found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ReportExporter.class.getClassLoader()));
                    break;
                default:
                    found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ReportExporter.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the erased call-site type, for example a String
            // parameter to Object, and inserts casts that throw ClassCastException at call time
            // when an argument has the wrong class.
            handle = found.asType(type);
        } catch (Exception ex) {
            // Every Exception raised during decoding, lookup or adaptation becomes a
            // BootstrapMethodError with no cause or message attached; Errors are not caught here.
            throw new BootstrapMethodError();
        }
        // ConstantCallSite fixes the target permanently, which matches the once-only storage in
        // CallSiteLink.
        return new ConstantCallSite(handle);
    }

    /**
     * Wrapper for cell 0, with type (Object, Object) String. On first use it gets the bootstrap
     * handle, links a call site from a site name, the expected type and an encoded argument, and
     * stores the result with keep. If linking throws LinkageError, that error is stored instead,
     * so every later call rethrows it from get without retrying. After a successful link, each
     * call costs one array read and one invokeExact. Every wrapper below repeats this pattern with
     * its own cell index and type.
     */
    private static String sessionValue(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the type formed by the (String) cast and the two Object arguments
            // to equal the target type exactly. site checks this while linking, so a mismatch
            // becomes a stored linkage error rather than a failure at each call. Exceptions thrown
            // by the target, checked ones included, leave unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Resolves, once, a static method of this class with the bootstrapType signature, the same
     * parameter list bootstrap declares. failure turns a missing or inaccessible method into the
     * matching LinkageError, which is cached in cell 1. Every wrapper that links afterwards
     * rethrows that same error and caches it in its own cell as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ReportExporter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, String) returning Object is the shape used both to find the
     * bootstrap method and to call it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
        );
    }

    /**
     * These shapes are rebuilt on each call. MethodType equality is by value, so fresh instances
     * still match in site's type comparison.
     */
    private static MethodType stringBinary() {
        return MethodType.methodType(
                String.class,
                new Class[]{Object.class, Object.class}
        );
    }

    /**
     * Cell 2, with type (Object) Session, gives export the session for its first log argument. The
     * (Session) cast is part of the exact call type, so any narrowing of the target's return
     * happens in bootstrap's asType, not here.
     */
    private static Session sessionOf(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (Session) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * One Object parameter returning Session. Cells 2, 4, 8 and 20 use this shape, and each is
     * linked separately.
     */
    private static MethodType sessionUnary() {
        return MethodType.methodType(Session.class, new Class[]{Object.class});
    }

    /**
     * Cell 3 has the same (Object, Object) String shape as cell 0 but its own encoded target, and
     * it supplies the second log argument.
     */
    private static String sessionValue2(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 4 is a second session lookup for export's log line, linked from its own encoded
     * argument independently of cell 2.
     */
    private static Session sessionOf2(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (Session) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 5, with type (Object, FileAttribute[]) Path. The attribute array goes in as one
     * argument, because invokeExact matches the array parameter type directly instead of spreading
     * it.
     */
    private static Path createDirectories(Object p0, FileAttribute[] p1) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathWithAttrs(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType pathWithAttrs() {
        return MethodType.methodType(Path.class, new Class[]{Object.class, FileAttribute[].class});
    }

    /**
     * Cell 6, with type (Object, String[]) Path; writeFile passes the directory string and a
     * zero-length name array.
     */
    private static Path pathOf(Object p0, String[] p1) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathWithNames(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType pathWithNames() {
        return MethodType.methodType(Path.class, new Class[]{Object.class, String[].class});
    }

    /**
     * Cell 7 returns the directory string that writeFile writes into, read from the session with a
     * decoded key.
     */
    private static String sessionKey(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 8 supplies the session for the directory lookup. It is linked on the first writeFile
     * call and reused by the later three.
     */
    private static Session sessionOf3(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (Session) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 9, with type (Object) boolean. The (boolean) cast makes the exact call type return
     * primitive boolean, which is why booleanUnary uses Boolean.TYPE rather than Boolean.class.
     */
    private static boolean exists(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType booleanUnary() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class});
    }

    /**
     * Cell 10, with type (Object) Path, runs on the File before the existence call; toPath2 and
     * toPath3 have the same shape but link through cells 12 and 14.
     */
    private static Path toPath(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(10,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType pathUnary() {
        return MethodType.methodType(Path.class, new Class[]{Object.class});
    }

    /**
     * Cell 11 shares the (Object, FileAttribute[]) Path shape with cell 5 but links from its own
     * encoded target; writeFile ignores the returned Path.
     */
    private static Path createFile(Object p0, FileAttribute[] p1) {
        CallSiteLink linked = CallSiteLink.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(11,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathWithAttrs(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 12 supplies the Path argument of the file-creation step.
     */
    private static Path toPath2(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(12,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 13, with type (Object, Object, OpenOption[]) BufferedWriter. The charset goes in as
     * Object and the option array as a single argument. writeFile owns the returned writer and
     * closes it on both the success and the failure path.
     */
    private static BufferedWriter newWriter(Object p0, Object p1, OpenOption[] p2) {
        CallSiteLink linked = CallSiteLink.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(13,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", writerType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (BufferedWriter) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType writerType() {
        return MethodType.methodType(BufferedWriter.class, new Class[]{Object.class, Object.class, OpenOption[].class});
    }

    /**
     * Cell 14 supplies the Path that the writer opens.
     */
    private static Path toPath3(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(14,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pathUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 15 writes the rendered body. Used as a statement, invokeExact has return type void,
     * matching voidBinary, and whatever the target throws reaches writeFile's inner catch
     * unchanged.
     */
    private static void write(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(15,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Void.TYPE is the primitive void class, the return type that matches an invokeExact used as a
     * statement.
     */
    private static MethodType voidBinary() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 16 closes the writer on the failure path; writeFile catches what it throws so that it
     * can be attached as suppressed.
     */
    private static void closeChecked(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(16,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType voidUnary() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Cell 17 attaches a close failure to the earlier write failure. Both arrive as Object, and
     * the casts that bootstrap's asType adds check their classes at call time.
     */
    private static void addSuppressed(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(17,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static void close(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(18,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 19 does the close on the success path; unlike the failure-path close, writeFile does
     * not catch its exceptions.
     */
    private static void closeAfter(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(19,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 20 fetches the session from which render reads its header, its values and its module
     * entries.
     */
    private static Session sessionOf4(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(20,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sessionUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(20, null, error);
            }
        }
        try {
            return (Session) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 21, with type (Object, Object) StringBuilder; render ignores this return value and
     * carries on with sb.
     */
    private static StringBuilder append(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(21,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cells 21, 23, 24, 25 and 32 to 35 share this shape: a receiver and one value, returning a
     * StringBuilder.
     */
    private static MethodType builderBinary() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 22 reads the header text from the session with a decoded key.
     */
    private static String sessionHeader(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(22,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 23 appends a fixed decoded line between the header and the subject.
     */
    private static StringBuilder append2(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(23,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 24 receives the builder returned by cell 25, so what it appends follows the subject.
     */
    private static StringBuilder append3(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(24,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(24, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 25 appends subject and hands its StringBuilder on to cell 24.
     */
    private static StringBuilder append4(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(25,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(25, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 26 fetches the session value that is appended right after the subject.
     */
    private static String sessionKey2(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(26,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 27 decides whether the module section is written; a false result leaves only the lines
     * built before it.
     */
    private static boolean startsWith(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(27,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(27, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType booleanBinary() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 28 returns the raw Set that render iterates, and the module lines follow that Set's
     * iteration order.
     */
    private static Set entriesOf(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(28,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", setUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(28, null, error);
            }
        }
        try {
            return (Set) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType setUnary() {
        return MethodType.methodType(Set.class, new Class[]{Object.class});
    }

    /**
     * Cell 29 is the first exclusion test; a true result skips the item without calling cells 30
     * and 31.
     */
    private static boolean check1(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(29,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(29, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 30 runs only for items that the first test kept.
     */
    private static boolean check2(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(30,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(30, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 31 is the last test; only items for which all three tests return false appear in the
     * report.
     */
    private static boolean check3(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(31,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(31, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 32 appends the item's session value, the last piece of its line.
     */
    private static StringBuilder append5(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(32,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(32, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 33 appends the second decoded literal, between the item and its value.
     */
    private static StringBuilder append6(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(33,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(33, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 34 appends the item itself.
     */
    private static StringBuilder append7(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(34,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(34, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 35 runs first in the chain and appends the decoded literal that begins each module
     * line.
     */
    private static StringBuilder append8(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(35,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", builderBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(35, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 36 looks up a value keyed by the item string and is called once per item that passes
     * the filters.
     */
    private static String sessionKey3(Object p0, Object p1) {
        CallSiteLink linked = CallSiteLink.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(36,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBinary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 37 turns the builder into the String that render returns.
     */
    private static String toText(Object p0) {
        CallSiteLink linked = CallSiteLink.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(37,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringUnary(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodType stringUnary() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Holds the outcome of linking one cell, either the linked object or the LinkageError that
     * linking raised. cells has one slot per wrapper index, 0 through 37, and a slot goes from
     * null to a CallSiteLink once and is never cleared.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(38);
        /**
         * value is a CallSite for the wrapper cells and a MethodHandle for cell 1; it is null
         * exactly when error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new link only while the slot is still empty. When two threads
         * link the same cell at once, both return whichever link was stored first, because the
         * slot is read back instead of returning the new object.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type, encoded) and checks that the
         * result is a CallSite whose target type equals arguments[2], the requested type. Errors
         * pass through as they are. Any other Throwable, including the ClassCastException and
         * WrongMethodTypeException raised by these checks, is wrapped in BootstrapMethodError, so
         * wrappers catching LinkageError see all of them.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for a bootstrap that yields a value. It requires at least two parameters with
         * Lookup first, then passes the bootstrap's result through an identity handle for the
         * Class in arguments[2], which casts or unboxes it to that type. The BootstrapMethodError
         * thrown by the parameter check is an Error, so it leaves through the first catch
         * unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * it is; otherwise the error starts as IncompatibleClassChangeError and is replaced by the
         * matching subtype. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message and that exception as its cause. The three
         * exception types are separate subclasses, so at most one replacement applies.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Rethrows any Throwable without wrapping, checked ones included. The cast to T is erased,
         * and T is inferred as RuntimeException where it is called, so callers need no throws
         * clause. It never returns; the RuntimeException return type lets callers write throw
         * pass(...) so that statement ends the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
