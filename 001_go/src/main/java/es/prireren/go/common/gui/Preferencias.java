package es.prireren.go.common.gui;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preferencias persistentes del usuario (servidor, nombre, sonido, coordenadas).
 *
 * <p>Se guardan en {@link java.util.prefs.Preferences} por usuario, de modo que
 * cada jugador mantiene su propia configuración entre sesiones.</p>
 */
public final class Preferencias {

  private static final String NODO = "es/prireren/go";

  private static final String SERVIDOR = "servidor";
  private static final String PUERTO = "puerto";
  private static final String NOMBRE = "nombre";
  private static final String SONIDO = "sonido";
  private static final String COORDENADAS = "coordenadas";
  private static final String TERRITORIO = "territorio";
  private static final String CIFRADA = "cifrada";
  // Subnodo con las huellas de los servidores conocidos.
  private static final String HUELLAS = "huellas";

  /**
   * Shared instance, created on first use. Every access to it holds the class lock.
   */
  private static Preferencias actuales;

  private final Preferences nodo;

  private Preferencias(Preferences nodo) {
    this.nodo = nodo;
  }

  public static synchronized Preferencias get() {
    if (actuales == null) {
      // La propiedad go.nodoPreferencias permite usar otro nodo.
      actuales = new Preferencias(
          Preferences.userRoot().node(System.getProperty("go.nodoPreferencias", NODO)));
    }
    return actuales;
  }

  /**
   * Preferencias de una prueba, en un subnodo propio, aparte de las reales del
   * jugador.
   */
  static synchronized Preferencias deprueba(String nombre) {
    // This replaces the cached instance, so get() returns the test node from then on.
    actuales = new Preferencias(Preferences.userRoot().node(NODO + "/pruebas/" + nombre));
    return actuales;
  }

  /**
   * Borra el subárbol entero y olvida la caché.
   */
  synchronized void borrar() {
    // After removeNode any access to this node throws IllegalStateException, so this instance must
    // not be reused; the cache is cleared for that reason.
    try {
      nodo.removeNode();
    } catch (BackingStoreException | IllegalStateException e) {
      // si no se puede borrar, se sigue igual
    }
    // borrar is an instance method, so it holds this object's lock, not the class lock; the cache
    // is therefore cleared under Preferencias.class, the same lock get() uses.
    synchronized (Preferencias.class) {
      actuales = null;
    }
  }

  public String getServidor(String porDefecto) {
    return nodo.get(SERVIDOR, porDefecto);
  }

  public void setServidor(String servidor) {
    nodo.put(SERVIDOR, servidor);
  }

  public int getPuerto(int porDefecto) {
    return nodo.getInt(PUERTO, porDefecto);
  }

  public void setPuerto(int puerto) {
    nodo.putInt(PUERTO, puerto);
  }

  public String getNombre() {
    return nodo.get(NOMBRE, "");
  }

  public void setNombre(String nombre) {
    nodo.put(NOMBRE, nombre);
  }

  public boolean isSonido() {
    return nodo.getBoolean(SONIDO, true);
  }

  public void setSonido(boolean activo) {
    nodo.putBoolean(SONIDO, activo);
  }

  public boolean isCoordenadas() {
    return nodo.getBoolean(COORDENADAS, true);
  }

  public void setCoordenadas(boolean visibles) {
    nodo.putBoolean(COORDENADAS, visibles);
  }

  public boolean isTerritorio() {
    return nodo.getBoolean(TERRITORIO, false);
  }

  public void setTerritorio(boolean visible) {
    nodo.putBoolean(TERRITORIO, visible);
  }

  /**
   * Si la conexión cifrada queda marcada por defecto: recuerda la preferencia
   * del jugador entre sesiones.
   */
  public boolean isCifrada() {
    return nodo.getBoolean(CIFRADA, false);
  }

  public void setCifrada(boolean cifrada) {
    nodo.putBoolean(CIFRADA, cifrada);
  }

  /**
   * La huella guardada para este servidor, o {@code null} si no hay ninguna.
   */
  public String getHuella(String servidor) {
    // Every server has its own key under the "huellas" child node, which is created on first use.
    return nodo.node(HUELLAS).get(servidor, null);
  }

  /** Guarda la huella del servidor; sustituye la que hubiera. */
  public void setHuella(String servidor, String huella) {
    nodo.node(HUELLAS).put(servidor, huella);
  }
}
