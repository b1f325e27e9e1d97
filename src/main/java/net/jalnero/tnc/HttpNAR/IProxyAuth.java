package net.jalnero.tnc.HttpNAR;

/**
 * Proxy credential prompt of a platform, installed as the default authenticator.
 */
public interface IProxyAuth {
  void Initialize(String title_label, String username_label, String password_label);
}
