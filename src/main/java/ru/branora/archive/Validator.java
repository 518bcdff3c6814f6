/*
 * Runs checks over the state of a per-instance Session and throws ValidationException with a
 * numeric code when they fail. Each verify method passes a decoded operation string to validate.
 * validate builds a list of facts from the session, and sometimes from its module entries, then
 * hands the list to a scorer whose zero result means success. Every helper call reaches its real
 * target through a call site that is linked on first use and cached in a shared 18-cell array.
 * Each call site is resolved by decoding an encoded owner, member name and descriptor, so the
 * targets cannot be read from the source.
 */
package ru.branora.archive;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.LoggerFactory;

public class Validator {

    /**
     * Each Validator builds its own Session once, and every check reads this same instance.
     */
    private Session session = new Session();

    static {
        // Class initialization requests the SLF4J logger for this class, but the result is not
        // kept in any field.
        LoggerFactory.getLogger(Validator.class);
    }

    /**
     * The constructor is package-private, so only code in ru.branora.archive can create a
     * Validator.
     */
    Validator() {}

    /**
     * Returns the live field rather than a copy, so changes a caller makes to the session are seen
     * by later verify calls.
     */
    public final Session getSession() {
        return this.session;
    }


    /* Checks */

    final void verifyRead() throws ValidationException {
        // The four verify methods differ only in the decoder used to produce the operation string
        // handed to validate, and each propagates its ValidationException.
        validate(StringDecoder.decode(""));
    }

    final void verifyWrite() throws ValidationException {
        validate(TextDecoder.decode(""));
    }

    final void verifyReadAll() throws ValidationException {
        validate(StringDecoder.decode(""));
    }

    final void verifyWriteAll() throws ValidationException {
        validate(TextDecoder.decode(""));
    }

    /**
     * The order in which facts are added matters, because the scorer receives one flat list: two
     * leading entries, then optional key/value pairs.
     */
    private void validate(String operation) throws ValidationException {

        List<Object> facts = new ArrayList<>();

        // First fact is the string the cell 0 target returns for the session and a decoded
        // argument.
        facts.add(sessionFact(this.session, StringDecoder.decode("")));
        // Second fact comes from a fresh StringBuilder passed through cells 4 and 3 with the
        // operation and the cell 5 result, then turned into text by cell 2; the innermost call
        // runs first.
        facts.add(builderToString(appendSessionValue(appendOperation(new StringBuilder(), operation),
                sessionValue(this.session, StringDecoder.decode("")))));

        // Module entries are gathered only when the cell 6 target returns true for this operation.
        if (operationMatches(operation, StringDecoder.decode(""))) {
            // Keys come from the Set the cell 7 target returns for session.modules; the raw
            // iterator relies on the cast below.
            Iterator iterator = moduleKeys(this.session.modules).iterator();
            while (iterator.hasNext()) {
                // A key that is not a String fails here with ClassCastException before any check
                // runs.
                String module = (String) iterator.next();
                // Because of short-circuit &&, a key skipped by the first check never reaches the
                // second or third; a key is kept only when all three return false.
                if (!matchesFirstExclusion(module, StringDecoder.decode(""))
                        && !matchesSecondExclusion(module, StringDecoder.decode(""))
                        && !matchesThirdExclusion(module, StringDecoder.decode(""))) {
                    // The key and its value are added back to back, so with two kept modules the
                    // list holds six entries.
                    facts.add(module);
                    facts.add(moduleValue(this.session, module));
                }
            }
        }

        // A result of 0 means the checks passed; any other int is the failure code.
        int validationResult = checkFacts(facts);
        // The message is built inside out: a StringBuilder seeded with decoded text goes through
        // cells 17, 16, 15 (the int code) and 14, then cell 13 makes the string, and the same code
        // is stored in the exception.
        if (validationResult != 0)
            throw new ValidationException(messageToString(appendMessageTail(appendCode(appendMessageText(
                    appendMessageOperation(new StringBuilder(StringDecoder.decode("")), operation),
                    StringDecoder.decode("")), validationResult), StringDecoder.decode(""))), validationResult);

    }


    /* Util */

    // Resolves an encoded call site: the key seeds a keystream that decodes the owner class, member name and descriptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // attempts, result and lastError take part in no decision; only state steers the loop.
        int attempts = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // state is set to 2 before any work, so an exception caught below makes the loop
                // condition false and ends the method after one attempt.
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] seed = new int[4];
                // The key must have at least eight chars, or indexing throws and resolution fails;
                // chars pair into four ints, low char in the low half.
                char[] keyChars = key.toCharArray();
                // For example, key chars 0x41 and 0x42 at positions 0 and 1 give seed[0] =
                // 0x00420041.
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // h0 to h3 are never reset, so each block of eight chars depends on all earlier
                // blocks and on the seed.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // At every eighth char, 48 mixing rounds run, each adding seed[round % 4]
                        // + round; the int arithmetic wraps on overflow.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (seed[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (seed[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (seed[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Lanes 0, 2, 4 and 6 XOR with bits 16 to 31 of h0 or h2, and the odd lanes
                    // with bits 0 to 15 of h1 or h3, since the char cast keeps only the low 16
                    // bits.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[0] is a tag, data[1] is the owner name length n, the owner
                // is data[2..n+1], data[n+2] is the member name length m, the name follows, and
                // the rest is the descriptor.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // With n = 5 and m = 3, the owner is chars 2 to 6, the name length sits at 7, the
                // name is chars 8 to 10 and the descriptor runs from 11 to the end.
                switch (data[0]) {
                    case '\u00b8':
                        // One tag value selects a static lookup, and any other tag value selects a
                        // virtual lookup, whose handle takes the receiver as its first parameter.
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), Validator.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), Validator.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site type, boxing or casting as
                // needed, and throws when no adaptation exists; that lands in the catch above.
                handle = found.asType(type);
            } catch (Exception error) {
                lastError = error;
                continue;
            }
            // A ConstantCallSite fixes the target, so each cell resolves its member only once.
            return new ConstantCallSite(handle);
        }
        Exception failure = lastError;
        // Reached only after a failed attempt; class-not-found, lookup, descriptor and index
        // failures all end here.
        throw new BootstrapMethodError();
    }

    /**
     * Every helper below follows the same pattern with its own cell and type: read the cell, link
     * and store on a miss, then invokeExact the target.
     */
    private static String sessionFact(Object receiver, Object argument) {
        // A null cell means no thread has linked it yet.
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking asks bootstrap for a call site of type (Object, Object) String; if two
                // threads race, keep stores only the first result and both use it.
                linked = IndyLinkage.keep(0,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A failed link is stored too, so every later call rethrows the same LinkageError
                // without retrying.
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type, so the (String) cast and the two Object
            // arguments must match pairToStringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, checked ones included; the throw
            // keyword is there only to satisfy the compiler.
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle itself rather than a CallSite, and all helpers share
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is found as a static method of Validator with the signature from
                // bootstrapType.
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(Validator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like other linkage errors.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters in order: lookup, name, call site type, encoded data.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call site type for two Object arguments returning String, shared by cells 0, 5 and 11.
     */
    private static MethodType pairToStringType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 takes one Object and returns a String.
     */
    private static String builderToString(Object receiver) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", singleToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Shared by cells 2 and 13.
     */
    private static MethodType singleToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 3 takes two Objects and returns a StringBuilder.
     */
    private static StringBuilder appendSessionValue(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Shared by cells 3, 4, 14, 16 and 17.
     */
    private static MethodType pairToBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 4 has the same type as cell 3 but its own cell, so it links to its own target.
     */
    private static StringBuilder appendOperation(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5 feeds its String result into cell 3 when the second fact is built.
     */
    private static String sessionValue(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(5,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6 returns a primitive boolean, so the invokeExact result is cast to boolean rather than
     * Boolean.
     */
    private static boolean operationMatches(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(6,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodType pairToBooleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 7 returns a raw Set that validate walks with an Iterator.
     */
    private static Set moduleKeys(Object receiver) {
        IndyLinkage linked = IndyLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(7,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", singleToSetType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(7, null, error);
            }
        }
        try {
            return (Set) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodType singleToSetType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Set.class, parameters);
    }

    /**
     * Cells 8, 9 and 10 share the boolean type; validate skips a key as soon as one of them
     * returns true.
     */
    private static boolean matchesFirstExclusion(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(8,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(8, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static boolean matchesSecondExclusion(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(9,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static boolean matchesThirdExclusion(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(10,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBooleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11 gives the String value stored next to each kept key.
     */
    private static String moduleValue(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(11,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12 receives the whole fact list and returns the int that validate treats as the failure
     * code.
     */
    private static int checkFacts(Object receiver) {
        IndyLinkage linked = IndyLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(12,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", singleToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodType singleToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static String messageToString(Object receiver) {
        IndyLinkage linked = IndyLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(13,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", singleToStringType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static StringBuilder appendMessageTail(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(14,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * The second parameter is a primitive int, so the call site type is (Object, int)
     * StringBuilder and no boxing happens before the call.
     */
    private static StringBuilder appendCode(Object receiver, int argument) {
        IndyLinkage linked = IndyLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(15,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(15, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodType objectIntToBuilderType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 16 runs after cell 17 and before the code is appended.
     */
    private static StringBuilder appendMessageText(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(16,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17 is the first step applied to the message builder.
     */
    private static StringBuilder appendMessageOperation(Object receiver, Object argument) {
        IndyLinkage linked = IndyLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(17,
                        IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairToBuilderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Stores the outcome of one link attempt: a value, or the LinkageError to rethrow on every
     * use.
     */
    private static final class IndyLinkage {

        /**
         * One slot per cell index 0 to 17; an empty slot means not yet linked, and a filled slot
         * is never replaced.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the re-read returns whichever entry
         * won, so all threads share one outcome.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error each time it is asked, so a failed cell fails the same way on
         * every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are passed to the bootstrap in order, so arguments[2] is the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The linked target must have exactly the requested type, or the later invokeExact
                // could not work.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters whose first is Lookup; otherwise it fails
         * before invoking.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts or unboxes the bootstrap
                // result to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error class, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original cause when one exists, or else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared; the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
