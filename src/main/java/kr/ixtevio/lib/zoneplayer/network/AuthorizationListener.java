package kr.ixtevio.lib.zoneplayer.network;

public interface AuthorizationListener {
    void onAuthorization(String result);
}
