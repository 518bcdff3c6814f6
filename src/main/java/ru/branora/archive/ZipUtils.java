/*
 * Extracts a ZIP archive into a directory, refusing any entry whose canonical path falls outside
 * it, and provides two lookups over the file system. Each stream, string and file operation in
 * those methods goes through a private static helper. On first use, the helper links a call site
 * by invoking the bootstrap method with a lookup, a name, a method type and a data string. It
 * caches the outcome, a call site or a linkage error, in its own slot of CallSiteLinkage.cells.
 * The bootstrap method derives a key from the call-site name, XOR-transforms the data string with
 * a keystream built from it, and reads a class name, method name and descriptor from the result to
 * find the target handle.
 */
package ru.branora.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils {
    /**
     * Shared Validator, created on the first getInstance call and returned unchanged by every
     * later call.
     */
    private static Validator instance;
    private String sourcePath;
    private String targetPath;
    /**
     * Only the accessors below read or write this field and failure; no other member of the class
     * touches them.
     */
    private Exception error;
    private Exception failure;

    public static Validator getInstance() {
        String[] sParams = new String[0];
        // Lazy creation: the object is built only when no instance exists yet, so repeated calls
        // return the same one.
        if (instance == null) {
            instance = new Validator();
        }

        return instance;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public Exception getFailure() {
        return failure;
    }

    public void setFailure(Exception failure) {
        this.failure = failure;
    }

    /**
     * Walks the archive's entries in order. For each entry it builds destDir + File.separator +
     * entry name, checks that path against destDir and hands the path's parent to makeDirectories.
     * For entries that isDirectoryEntry rejects, it streams the entry's bytes into a new file. The
     * three nested try blocks each pair one stream with its close, recording the first throwable
     * so a later close failure can be attached to it. Any checked exception leaves through
     * rethrow, so callers can receive an IOException even though none is declared.
     */
    public static void extractZip(File zipFile, File destDir) {
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            // Set only when the body fails; the catch below uses it to choose between closing with
            // a suppressed-error attach and closing with the plain checked close.
            Throwable fisPrimary = null;
            try {
                try {
                    ZipInputStream zis = new ZipInputStream(fis);
                    Throwable zisPrimary = null;
                    try {
                        try {
                            // firstEntry supplies the first entry and nextEntry each later one; a
                            // null result ends the loop, so an archive with no entries skips the
                            // body entirely.
                            for (ZipEntry entry = firstEntry(zis); entry != null; entry = nextEntry(zis)) {
                                String name = entryName(entry);
                                // Appends happen in order destDir, separator, name. Example:
                                // destDir "/out", separator "/" and name "a/b.txt" give
                                // "/out/a/b.txt".
                                File newFile = new File(builderToString(appendEntryName(appendSeparator(
                                        appendFile(new StringBuilder(), destDir), File.separator), name)));
                                // Canonical paths resolve ".." and symbolic links before
                                // comparing. Example: name "../x" gives "/out/../x", which becomes
                                // "/x". That is not under "/out", so the entry fails before any
                                // directory or file is created. Path.startsWith compares whole
                                // name elements, so "/out2/x" does not count as being under
                                // "/out".
                                if (!newFile.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
                                    throw new IOException("Entry is outside of the target dir: " + name);
                                }
                                // Runs for every entry, directory or not, and always before the
                                // output stream below is opened.
                                makeDirectories(new File(parentPath(newFile)));
                                if (!isDirectoryEntry(entry)) {
                                    // Opening the stream creates or truncates newFile; for any
                                    // entry the file exists once this line completes.
                                    FileOutputStream fos = new FileOutputStream(newFile);
                                    Throwable fosPrimary = null;
                                    try {
                                        try {
                                            // ZipInputStream reports end of stream at the end of
                                            // the current entry, so the copy takes only this
                                            // entry's bytes, not the rest of the archive.
                                            IOUtils.copy(zis, fos);
                                        } catch (Throwable copyError) {
                                            // Recording the copy failure before rethrowing is what
                                            // lets the outer catch attach a close failure to it
                                            // instead of losing it.
                                            fosPrimary = copyError;
                                            throw copyError;
                                        }
                                    } catch (Throwable fosThrown) {
                                        // Close failures attach to the copy error as suppressed
                                        // exceptions, so the caller still sees the copy error
                                        // first.
                                        if (fosPrimary != null) {
                                            try {
                                                closeOutputOnError(fos);
                                            } catch (Throwable closeError) {
                                                addOutputSuppressed(fosPrimary, closeError);
                                            }
                                        } else {
                                            closeOutputChecked(fos);
                                        }
                                        // The original throwable always propagates, after the
                                        // stream has been given its close attempt.
                                        throw fosThrown;
                                    }
                                    // Normal path: reached only when the copy finished without
                                    // throwing.
                                    closeOutput(fos);
                                }
                                // Runs for directory entries too, so the archive stream is
                                // positioned for nextEntry on every iteration.
                                closeEntry(zis);
                            }
                            // Called once, after the loop has seen a null entry, and still inside
                            // the block whose failures are recorded in zisPrimary.
                            closeZipAfterLoop(zis);
                        } catch (Throwable loopError) {
                            // Any failure in the loop, including the outside-the-target
                            // IOException, becomes the primary error for the archive stream's
                            // close handling.
                            zisPrimary = loopError;
                            throw loopError;
                        }
                    } catch (Throwable zisThrown) {
                        if (zisPrimary != null) {
                            try {
                                closeZipOnError(zis);
                            } catch (Throwable closeError) {
                                addZipSuppressed(zisPrimary, closeError);
                            }
                        } else {
                            closeZipChecked(zis);
                        }
                        throw zisThrown;
                    }
                    // Reached only when the loop block and closeZipAfterLoop completed without
                    // throwing.
                    closeZip(zis);
                } catch (Throwable zipError) {
                    // Failures from the archive layer, already after their own close handling,
                    // become the primary error for the file stream.
                    fisPrimary = zipError;
                    throw zipError;
                }
            } catch (Throwable fisThrown) {
                if (fisPrimary != null) {
                    try {
                        closeFileOnError(fis);
                    } catch (Throwable closeError) {
                        addFileSuppressed(fisPrimary, closeError);
                    }
                } else {
                    closeFileChecked(fis);
                }
                throw fisThrown;
            }
            // Normal-path close of the file stream, reached only if nothing above threw.
            closeFile(fis);
        } catch (Throwable undeclared) {
            // rethrow never returns; writing throw here only satisfies the compiler's flow
            // analysis, and the original throwable propagates unchanged.
            throw rethrow(undeclared);
        }
    }

    /**
     * Lists the entries of the directory at path and keeps those whose name passes endsWith
     * against the first decoded value. For each kept entry it appends the absolute path followed
     * by the second decoded value. If no entry matches, the result is an empty string.
     */
    public static String listNames(Path path) {
        StringBuilder arcNames = new StringBuilder();
        for (File file : listFiles(path.toFile())) {
            if (endsWith(fileName(file), Decoder.decode(""))) {
                // appendText returns the builder it was given, so appendSuffix chains onto the
                // same arcNames instance.
                appendSuffix(appendText(arcNames, absolutePathOfFile(file)), Decoder.decode(""));
            }
        }
        return builderContents(arcNames);
    }

    /**
     * Returns null at once for a null or empty array, so the loop never sees a missing array.
     */
    public static String findExistingFile(String[] possibleNames) {
        if (possibleNames == null || possibleNames.length == 0) {
            return null;
        }

        for (String name : possibleNames) {
            // Each candidate is split with a decoded separator. The first part acts as a tag to
            // compare and the second part as a file path.
            String[] parts = splitText(name, Decoder.decode(""));
            File file;
            // The && chain short-circuits, so the File is built and tested only when the tag
            // matches. The file must both exist and be a regular file, and the first such
            // candidate in array order wins.
            if (equalsText(parts[0], Decoder.decode("")) && exists(file = new File(parts[1]))
                    && isFile(file)) {
                return absolutePath(file);
            }
        }
        // No candidate satisfied all three tests.
        return null;
    }

    // Bootstrap method
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String bootstrapData) {
        // Links an invokedynamic-style call site. The name supplies a key, bootstrapData is
        // transformed with a keystream made from that key, and the result names the class, method
        // and descriptor of the target. The returned site is constant, so its target never changes
        // after linking.
        MethodHandle target;
        try {
            // Derive the key from the call site name
            int[] key = new int[4];
            char[] data = name.toCharArray();

            // Each key int packs two name characters, the odd index in the high 16 bits and the
            // even index in the low 16. Example: 'a' (0x61) at 0 and 'b' (0x62) at 1 give
            // 0x00620061. A name shorter than eight characters throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a
            // BootstrapMethodError.
            key[0] = data[1] << 16 | data[0];
            key[1] = data[3] << 16 | data[2];
            key[2] = data[5] << 16 | data[4];
            key[3] = data[7] << 16 | data[6];

            // Decrypt the bootstrap data
            data = bootstrapData.toCharArray();
            // The four mixers start at zero on every call and carry their state from block to
            // block, so each 8-character block gets a different mask.
            int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
            for (int i = 0; i < data.length; i++) {
                // Every eighth character, 48 rounds advance all four mixers using key[j % 4] + j;
                // int overflow simply wraps.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[j % 4] + j);
                        mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[j % 4] + j);
                        mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[j % 4] + j);
                        mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[j % 4] + j);
                    }
                }
                // Positions 0 and 4 of a block use the high 16 bits of mixA, 2 and 6 the high bits
                // of mixC, 1 and 5 the low bits of mixB, and 3 and 7 the low bits of mixD. The
                // char cast keeps only the low 16 bits. Since i % 8 is always 0 to 7, the default
                // branch is never taken.
                switch (i % 8) {
                    case 0: data[i] = (char)(data[i] ^ (mixA >> 16)); break;
                    case 1: data[i] = (char)(data[i] ^ (mixB)); break;
                    case 2: data[i] = (char)(data[i] ^ (mixC >> 16)); break;
                    case 3: data[i] = (char)(data[i] ^ (mixD)); break;
                    case 4: data[i] = (char)(data[i] ^ (mixA >> 16)); break;
                    case 5: data[i] = (char)(data[i] ^ (mixB)); break;
                    case 6: data[i] = (char)(data[i] ^ (mixC >> 16)); break;
                    case 7: data[i] = (char)(data[i] ^ (mixD)); break;
                    default: continue;
                }
            }
            // The transformed layout is: [0] kind, [1] class-name length len, class name, [len+2]
            // method-name length m, method name, then the descriptor to the end. Example: len 5
            // and m 3 put the class at 2..6, m at 7, the name at 8..10 and the descriptor from 11
            // on.
            int invocationType = data[0];
            int len = data[1];
            // Find the class and method
            Class<?> clazz = Class.forName(new String(data, 2, len));
            MethodHandle mh;

            // 184 selects a static lookup; every other kind value is treated as a virtual method
            // on clazz.
            switch (invocationType) {
                case 184:
                    mh = caller.findStatic(clazz, new String(data, len + 3, data[len + 2]),
                    MethodType.fromMethodDescriptorString(new String(data, len + data[len + 2] + 3, data.length - len - data[len + 2] - 3), ZipUtils.class.getClassLoader()));
                    break;
                default:
                    mh = caller.findVirtual(clazz, new String(data, len + 3, data[len + 2]),
                    MethodType.fromMethodDescriptorString(new String(data, len + data[len + 2] + 3, data.length - len - data[len + 2] - 3), ZipUtils.class.getClassLoader()));
                    break;
            }

            // asType adapts the found handle to the call-site type, for example (Object)ZipEntry,
            // inserting casts. An incompatible pairing throws WrongMethodTypeException here.
            target = mh.asType(type);
        } catch (Exception e) {
            // Any Exception, whether an unknown class, a missing method, a bad descriptor or an
            // index out of range, becomes a BootstrapMethodError with no cause attached. Errors
            // are not caught here and pass through as they are.
            throw new BootstrapMethodError();
        }

        // Return the MethodHandle as a CallSite
        return new ConstantCallSite(target);
    }

    // Utility method to rethrow exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is inferred as RuntimeException at call sites, so a checked throwable escapes without
        // a throws clause; it is thrown unchanged, never wrapped.
        throw (T) t;
    }

	// Each helper below links its call site once through the bootstrap method and caches it in CallSiteLinkage.cells
	private static ZipEntry firstEntry(Object receiver) {
		// Slot 0 is read without locking. If two threads link at once, keep's compareAndSet lets
		// the first stored outcome win, and both threads use it.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToEntry(), ""),
						null);
			} catch (LinkageError cause) {
				// A failed link is cached too, so every later call rethrows the same LinkageError
				// without trying to link again.
				linked = CallSiteLinkage.keep(0, null, cause);
			}
		}
		try {
			// invokeExact needs the static types here, an Object argument and a ZipEntry result,
			// to match objToEntry exactly; site() has already checked the target against that
			// type.
			return (ZipEntry) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			// Whatever the target throws, checked or not, propagates unchanged through pass.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 holds the one bootstrap handle that every helper passes to CallSiteLinkage.site, so
	 * it is looked up at most once successfully.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1,
						MethodHandles.lookup().findStatic(
								ZipUtils.class, //which class to link in
								"", //which method to link in
								bootstrapType()),
						null);
			}

			catch (ReflectiveOperationException cause) {
				// Reflective failures are cached as an equivalent LinkageError, so they behave
				// like other linkage failures on later calls.
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
			}

			catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(1, null, cause);
			}
		}

		// Throws the cached error when the lookup failed; otherwise returns the stored handle.
		return (MethodHandle) linked.get();
	}

	/**
	 * (Lookup, String, MethodType, String)Object, the same shape as bootstrap's parameters, in the
	 * same order that site() receives its arguments.
	 */
	private static MethodType bootstrapType() {
		Class<?> binaryType[] = {
				MethodHandles.Lookup.class, //caller
				String.class, //name
				MethodType.class, //callType
				String.class //specifier
		};
		return MethodType.methodType(Object.class, binaryType);
	}

	/**
	 * Call type for one-argument helpers that yield a ZipEntry; site() compares the linked target
	 * against this exact type.
	 */
	private static MethodType objToEntry() {
		Class<?> unaryType[] = {
				Object.class //receiver
		};
		return MethodType.methodType(ZipEntry.class, unaryType);
	}

	private static ZipEntry nextEntry(Object receiver) {
		// Slot 2 shares the (Object)ZipEntry type with slot 0 but is linked and cached on its own,
		// so each helper may reach a different target.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToEntry(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(2, null, cause);
			}
		}
		try {
			return (ZipEntry) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String entryName(Object receiver) {
		// Slot 3; the pattern matches firstEntry but uses the (Object)String type from
		// objToString.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(3, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type shared by every one-argument helper returning a String, used in slots 3, 4, 9, 27,
	 * 30, 31 and 36.
	 */
	private static MethodType objToString() {
		Class<?> unaryType[] = {
				Object.class //receiver
		};
		return MethodType.methodType(String.class, unaryType);
	}

	private static String builderToString(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(4, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Two-argument helpers pass receiver and argument in that order, matching the (Object, Object)
	 * parameters of objPairToBuilder.
	 */
	private static StringBuilder appendEntryName(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBuilder(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(5, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the builder-returning helpers in slots 5, 6, 7, 28 and 29.
	 */
	private static MethodType objPairToBuilder() {
		Class<?> binaryType[] = {
				Object.class, //receiver
				Object.class //arg1
		};
		return MethodType.methodType(StringBuilder.class, binaryType);
	}

	private static StringBuilder appendSeparator(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBuilder(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(6, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static StringBuilder appendFile(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBuilder(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(7, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * The boolean result comes back through invokeExact as a primitive, so the cast here must stay
	 * boolean, not Boolean.
	 */
	private static boolean makeDirectories(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(8, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the one-argument boolean helpers in slots 8, 10, 34 and 35.
	 */
	private static MethodType objToBoolean() {
		Class<?> unaryType[] = {
				Object.class //receiver
		};
		return MethodType.methodType(boolean.class, unaryType);
	}

	private static String parentPath(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(9, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static boolean isDirectoryEntry(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(10, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Void helpers ignore the target's result; the invokeExact call type still has a void return,
	 * as objToVoid declares.
	 */
	private static void closeOutputOnError(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(11, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the one-argument void helpers, which cover most of extractZip's close steps.
	 */
	private static MethodType objToVoid() {
		Class<?> unaryType[] = {
				Object.class //receiver
		};
		return MethodType.methodType(void.class, unaryType);
	}

	/**
	 * Slot 12 takes the primary throwable as receiver and the close failure as argument, matching
	 * the order of the call in extractZip.
	 */
	private static void addOutputSuppressed(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(12, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the two-argument void helpers in slots 12, 18 and 22.
	 */
	private static MethodType objPairToVoid() {
		Class<?> binaryType[] = {
				Object.class, //receiver
				Object.class //arg1
		};
		return MethodType.methodType(void.class, binaryType);
	}

	private static void closeOutputChecked(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(13, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeOutput(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(14, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeEntry(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(15, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 16 serves the call made after the loop ends, separate from slot 20, which serves the
	 * normal-path close after the loop block.
	 */
	private static void closeZipAfterLoop(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(16,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(16, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeZipOnError(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(17,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(17, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void addZipSuppressed(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(18,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(18, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeZipChecked(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(19,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(19, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeZip(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(20,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(20, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeFileOnError(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(21,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(21, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 22 pairs the file-level primary error with the file stream's close failure.
	 */
	private static void addFileSuppressed(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(22,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(22, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeFileChecked(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(23,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(23, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static void closeFile(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(24,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoid(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(24, null, cause);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * The array-typed result must be cast to File[] exactly, matching objToFiles.
	 */
	private static File[] listFiles(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(25,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToFiles(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(25, null, cause);
			}
		}
		try {
			return (File[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the one helper, slot 25, that yields a File array.
	 */
	private static MethodType objToFiles() {
		Class<?> unaryType[] = {
				Object.class //receiver
		};
		return MethodType.methodType(File[].class, unaryType);
	}

	private static boolean endsWith(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(26,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(26, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the two-argument boolean helpers in slots 26 and 32.
	 */
	private static MethodType objPairToBoolean() {
		Class<?> binaryType[] = {
				Object.class, //receiver
				Object.class //arg1
		};
		return MethodType.methodType(boolean.class, binaryType);
	}

	private static String fileName(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(27,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(27, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static StringBuilder appendSuffix(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(28,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBuilder(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(28, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static StringBuilder appendText(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(29,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBuilder(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(29, null, cause);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String absolutePathOfFile(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(30,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(30, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String builderContents(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(31,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(31, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static boolean equalsText(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(32,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(32, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 33 returns the array produced from the receiver and separator; findExistingFile indexes
	 * its first two elements.
	 */
	private static String[] splitText(Object receiver, Object argument) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(33,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objPairToStrings(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(33, null, cause);
			}
		}
		try {
			return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Call type for the one helper, slot 33, that yields a String array.
	 */
	private static MethodType objPairToStrings() {
		Class<?> binaryType[] = {
				Object.class, //receiver
				Object.class //arg1
		};
		return MethodType.methodType(String[].class, binaryType);
	}

	private static boolean exists(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(34,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(34, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static boolean isFile(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(35,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToBoolean(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(35, null, cause);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 36 is the last index, matching the 37-slot size of CallSiteLinkage.cells.
	 */
	private static String absolutePath(Object receiver) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(36,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToString(), ""),
						null);
			} catch (LinkageError cause) {
				linked = CallSiteLinkage.keep(36, null, cause);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

/**
 * Immutable record of one linking outcome, plus the shared slot table and the static routines that
 * perform and cache linking.
 */
private static final class CallSiteLinkage {
	/**
	 * 37 slots, indices 0 to 36, one per helper including slot 1 for the bootstrap handle; a new
	 * helper needs both a fresh index and a larger size.
	 */
	static final AtomicReferenceArray<CallSiteLinkage> cells =
			new AtomicReferenceArray<>(37);

	/**
	 * Set when linking succeeded; error is set when it failed. keep is always called with exactly
	 * one of the two non-null.
	 */
	final Object value; //is either a CallSite or a MethodHandle
	final LinkageError error;

	CallSiteLinkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	static CallSiteLinkage keep(int id, Object value,
			LinkageError error) {
		// Stores only while the slot is still empty, so the first outcome stored is permanent.
		// Returning the slot's content instead of the new object gives racing threads the winner's
		// outcome.
		cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
		return cells.get(id);
	}

	/**
	 * Every call after a failed link throws the same cached error instance.
	 */
	Object get() {
		if (this.error != null) {
			throw this.error;
		}

		return this.value;
	}

	/**
	 * args is (lookup, name, type, data), so args[2] is the expected MethodType. A non-CallSite
	 * result becomes a ClassCastException and a wrong target type becomes a
	 * WrongMethodTypeException; both are then wrapped in a BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... args) {
		Object callSite;

		try {
			callSite = bootstrap.invokeWithArguments(args);

			if (callSite instanceof CallSite) {
				if (((CallSite) callSite).getTarget().type().equals(args[2])) {
					return callSite;
				}
				else {
					throw new WrongMethodTypeException();
				}
			}

			throw new ClassCastException();
		}

		catch (Error cause) {
			throw cause; //NOTE: cause is never wrapped
		}

		catch (Throwable cause) {
			throw new BootstrapMethodError(cause);
		}
	}

	/**
	 * Runs the bootstrap only if it takes at least two parameters and its first is a Lookup. The
	 * result passes through an identity handle of the type in args[2], which casts it to that
	 * Class. Any other bootstrap shape gives a BootstrapMethodError.
	 */
	static Object constant(MethodHandle bootstrap, Object... args) {
		Object constant;

		try {
			if (bootstrap.type().parameterCount() >= 2 &&
			    bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
				constant = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>)args[2]).invoke(constant);
			}

			throw new BootstrapMethodError();
		}

		catch (Error cause) {
			throw cause; //NOTE: cause is never wrapped
		}

		catch (Throwable cause) {
			throw new BootstrapMethodError(cause);
		}
	}

	/**
	 * A LinkageError already wrapped as the cause is returned directly. Otherwise the exception
	 * type picks the error: illegal access, missing method and missing field map to their Error
	 * counterparts, and anything else becomes IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException cause) {
		if (cause.getCause() instanceof LinkageError) {
			return (LinkageError)cause.getCause();
		}

		LinkageError error = new IncompatibleClassChangeError(cause.getMessage());

		if (cause instanceof IllegalAccessException) {
			error = new IllegalAccessError(cause.getMessage());
		}

		if (cause instanceof NoSuchMethodException) {
			error = new NoSuchMethodError(cause.getMessage());
		}

		if (cause instanceof NoSuchFieldException) {
			error = new NoSuchFieldError(cause.getMessage());
		}

		// The cause is the exception's own cause when present, else the exception itself. Example:
		// a NoSuchMethodException with no cause gives a NoSuchMethodError whose cause is that
		// exception.
		error.initCause(cause.getCause() == null ? cause : cause.getCause());
		return error;
	}

	/**
	 * Same unchecked rethrow as ZipUtils.rethrow: the throwable leaves unchanged and the method
	 * never returns normally.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
		throw (T)cause;
	}
}

}
