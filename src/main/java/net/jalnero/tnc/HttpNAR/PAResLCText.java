package net.jalnero.tnc.HttpNAR;

/**
 * Localized texts of the proxy credential dialog. Languages, as AuthDialog.setLanguage numbers
 * them: 0 English, 1 German, 2 Spanish, 3 French, 4 Japanese, 5 Korean, 6 Simplified Chinese,
 * 7 Traditional Chinese. Texts: 0 username label, 1 password label, 2 header, 3 footer, 4 OK
 * button, 5 Cancel button. The OK button reads "OK" in every language, since the dialog
 * recognizes the button by that text.
 */
public class PAResLCText {

  private static final String[][] TEXTS = {
    { "Username:", "Password:", "Proxy authentication required",
      "Enter the user name and password for the proxy server", "OK", "Cancel" },
    { "Benutzername:", "Kennwort:", "Proxy-Authentifizierung erforderlich",
      "Geben Sie Benutzername und Kennwort f\u00fcr den Proxyserver ein", "OK", "Abbrechen" },
    { "Nombre de usuario:", "Contrase\u00f1a:", "Se requiere autenticaci\u00f3n del proxy",
      "Introduzca el nombre de usuario y la contrase\u00f1a del servidor proxy", "OK", "Cancelar" },
    { "Nom d'utilisateur :", "Mot de passe :", "Authentification du proxy requise",
      "Entrez le nom d'utilisateur et le mot de passe du serveur proxy", "OK", "Annuler" },
    { "\u30e6\u30fc\u30b6\u540d:", "\u30d1\u30b9\u30ef\u30fc\u30c9:",
      "\u30d7\u30ed\u30ad\u30b7\u8a8d\u8a3c\u304c\u5fc5\u8981\u3067\u3059",
      "\u30d7\u30ed\u30ad\u30b7\u30b5\u30fc\u30d0\u306e\u30e6\u30fc\u30b6\u540d\u3068\u30d1\u30b9\u30ef\u30fc\u30c9\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044",
      "OK", "\u30ad\u30e3\u30f3\u30bb\u30eb" },
    { "\uc0ac\uc6a9\uc790 \uc774\ub984:", "\ube44\ubc00\ubc88\ud638:",
      "\ud504\ub85d\uc2dc \uc778\uc99d\uc774 \ud544\uc694\ud569\ub2c8\ub2e4",
      "\ud504\ub85d\uc2dc \uc11c\ubc84\uc758 \uc0ac\uc6a9\uc790 \uc774\ub984\uacfc \ube44\ubc00\ubc88\ud638\ub97c \uc785\ub825\ud558\uc2ed\uc2dc\uc624",
      "OK", "\ucde8\uc18c" },
    { "\u7528\u6237\u540d:", "\u5bc6\u7801:", "\u9700\u8981\u4ee3\u7406\u8eab\u4efd\u9a8c\u8bc1",
      "\u8bf7\u8f93\u5165\u4ee3\u7406\u670d\u52a1\u5668\u7684\u7528\u6237\u540d\u548c\u5bc6\u7801",
      "OK", "\u53d6\u6d88" },
    { "\u4f7f\u7528\u8005\u540d\u7a31:", "\u5bc6\u78bc:", "\u9700\u8981\u4ee3\u7406\u4f3a\u670d\u5668\u9a57\u8b49",
      "\u8acb\u8f38\u5165\u4ee3\u7406\u4f3a\u670d\u5668\u7684\u4f7f\u7528\u8005\u540d\u7a31\u548c\u5bc6\u78bc",
      "OK", "\u53d6\u6d88" },
  };

  /**
   * An unknown language gives the English text.
   */
  public String PA_get_localized_text(int language, int index) {
    if (language < 0 || language >= TEXTS.length) {
      language = 0;
    }
    return TEXTS[language][index];
  }
}
