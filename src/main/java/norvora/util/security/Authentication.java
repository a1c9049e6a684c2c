package norvora.util.security;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;

/**
 * The server's sign-in.
 */
public interface Authentication extends Remote {

  /**
   * Signs a user in.
   *
   * @param userName
   *          the user's name
   * @param encryptedPassword
   *          the password, encrypted by {@link EncryptionAdmin#encryptPassword(String)}
   * @param extraUIDFlag
   *          a flag for the sign-in
   * @return the user's principal
   * @throws RemoteException
   *           if the call fails
   */
  Principal login(String userName, String encryptedPassword, String extraUIDFlag)
    throws RemoteException;

  /**
   * Signs a user in.
   *
   * @param userName
   *          the user's name
   * @param encryptedPassword
   *          the password, encrypted by {@link EncryptionAdmin#encryptPassword(String)}
   * @return the user's principal
   * @throws RemoteException
   *           if the call fails
   */
  Principal login(String userName, String encryptedPassword) throws RemoteException;
}
