/*
 * Keeps listeners in two independent sets and runs tasks over them on the event thread; it also
 * offers static factories for TLS socket factories. Plain listeners sit in a Vector without
 * duplicates. Flagged listeners sit in a LinkedHashMap from listener to bit mask, in insertion
 * order. Dispatch takes a snapshot under the lock, then runs one reused task per listener;
 * ResultCollector does the same but waits and keeps the first non-null result.
 */
package nn.pp.loader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ListenerRegistry<E> {
	private List<E> items;
	private Map<E, Integer> flags;

	/**
	 * The list is created on first use; a listener already present is ignored.
	 */
	public final synchronized void add(E listener) {
		if (this.items == null) {
			this.items = new Vector();
		}
		if (!this.items.contains(listener)) {
			this.items.add(listener);
		}
	}
	/**
	 * The first flag given for a listener is kept, and adding it again with other flags changes
	 * nothing. A listener may be in both sets, and then dispatch reaches it twice.
	 */
	public final synchronized void addFlagged(E listener, int flag) {
		if (this.flags == null) {
			this.flags = new LinkedHashMap();
		}
		if (!this.flags.containsKey(listener)) {
			this.flags.put(listener, Integer.valueOf(flag));
		}
	}
	public final synchronized void remove(E listener) {
		if (this.items != null) {
			this.items.remove(listener);
		}
		if (this.flags != null) {
			this.flags.remove(listener);
		}
	}
	/**
	 * Returns a copy so tasks iterate outside the lock: plain listeners first, then flagged ones
	 * in insertion order.
	 */
	private synchronized List<E> getAllItems() {
		Vector list = new Vector();
		if (this.items != null) {
			list.addAll(this.items);
		}
		if (this.flags != null) {
			for (Map.Entry e :  this.flags.entrySet()) {
				list.add(e.getKey());
			}
		}
		return list;
	}
	/**
	 * Matches on any shared bit. A listener with mask 0b101 is picked for query 0b100 but not for
	 * 0b010, and a query of 0 picks none.
	 */
	private synchronized List<E> getItemsWithFlags(int flags) {
		Vector list = new Vector();
		if (this.flags != null) {
			for (Map.Entry e : this.flags.entrySet()) {
				E item = (E)e.getKey();
				int itemFlags = ((Integer)e.getValue()).intValue();
				if ((itemFlags & flags) != 0)
					list.add(item);
			}
		}
		return list;
	}
	protected final void dispatchFlagged(final ValueTask<E> task, int flags) {
		dispatchTo(getItemsWithFlags(flags), task);
	}
	protected final void dispatch(ValueTask<E> task) {
		dispatchTo(getAllItems(), task);
	}
	/**
	 * The single task instance gets setValue and then run for each listener in turn, so it must
	 * not rely on state left by an earlier listener. Off the event thread, one runnable covering
	 * the whole snapshot is posted, and this returns before any listener runs.
	 */
	private void dispatchTo(final List<E> list, final ValueTask<E> task) {
		Dispatcher d = Dispatcher.getCurrent();
		if (d.isEventThread()) {
			for (E item : list) {
				task.setValue(item);
				task.run();
			}
		} else {
			d.post(new Runnable() {
				@Override
				public final void run() {
					for (E l : list) {
						task.setValue(l);
						task.run();
					}
				}
			});
		}
	}
	/**
	 * Runs a FunctionTask over listeners and returns the first non-null result. The result field
	 * is set only while it is null, so it keeps that first result across later calls on the same
	 * collector.
	 */
	public final class ResultCollector<R> {
		private R result;
		private ListenerRegistry<E> registry;
		public ResultCollector() {
	        this.registry = ListenerRegistry.this;
        }
		/**
		 * Every listener runs even after a result is found.
		 */
		private R collectResults(final List<E> list, final FunctionTask<E, R> task) {
			Dispatcher d = Dispatcher.getCurrent();
			if (d.isEventThread()) {
				for (E l : list) {
					task.setInput(l);
					task.run();
					if (this.result == null) {
						this.result = task.getResult();
					}
				}
			} else {
				// Off the event thread the caller blocks; an interrupt or a failure in a listener
				// returns null.
				try {
					d.postAndWait(new Runnable() {
						@Override
						public final void run() {
							for (E l : list) {
								task.setInput(l);
								task.run();
								if (result == null)
									result = task.getResult();
							}
						}
					});
				} catch (InvocationTargetException e) {
					return null;
				} catch (InterruptedException e) {
					return null;
				}
			}
			return this.result;
		}
		public final R collectFlagged(FunctionTask<E, R> task, int flags) {
			return collectResults(this.registry.getItemsWithFlags(flags), task);
		}
		public final R collect(FunctionTask<E, R> task) {
			return collectResults(this.registry.getAllItems(), task);
		}
	}
    /**
     * Tries a TLSv1.2 context and falls back to plain TLS; null key and trust managers select the
     * defaults. Any exception yields the platform default factory.
     */
    public static SSLSocketFactory createTlsSocketFactory() {
        try {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException nsaEx) {
                sslContext = SSLContext.getInstance("TLS");
            }
            // Default trust managers: server certificates are validated
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
        }
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * TLS without certificate checks, for devices with self-signed certificates.
     */
    public static SSLSocketFactory createTrustAllSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Both check methods return without throwing, so any certificate chain is accepted,
            // and no issuers are advertised.
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // If the context cannot be built, the platform default factory is returned instead.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    /**
     * Loads keys from a PKCS#11 keystore unlocked with pin and uses the same keystore for trust,
     * so server certificates are checked against the certificates on that token. Unlike the other
     * two factories, this one lets failures propagate to the caller.
     */
    public static SSLSocketFactory createPkcs11SocketFactory(String pin)
            throws IOException, KeyManagementException,  KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        KeyStore keystore = KeyStore.getInstance("PKCS11");
        keystore.load(null, pin.toCharArray());

        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("SunX509");
        keyFactory.init(keystore, pin.toCharArray());
        KeyManager[] keyManagers = keyFactory.getKeyManagers();

        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("SunX509");
        trustFactory.init(keystore);
        TrustManager[] trustManagers = trustFactory.getTrustManagers();

        SSLContext sslContext =  SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, null);

        return sslContext.getSocketFactory();
    }
}
