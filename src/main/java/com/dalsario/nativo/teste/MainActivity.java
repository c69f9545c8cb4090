/*
 * Ties the SDL game activity's lifecycle to ServicoJogo. Leaving the game without finishing starts
 * the foreground service, and resuming or destroying the activity stops it. The static rodando
 * flag lets other threads check whether the activity exists. On Android 13 and later, creation
 * also asks once for the notification permission that the service's notification needs.
 */
package com.dalsario.nativo.teste;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

/**
 * Activity principal do Dalsario no Android, sobre a SDLActivity da SDL2.
 */
public class MainActivity extends SDLActivity {

    // true entre onCreate e onDestroy.
    static volatile boolean rodando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while SDL starts its own threads.
        rodando = true;
        super.onCreate(savedInstanceState);
        // Android 13+ exige pedir POST_NOTIFICATIONS em tempo de execucao.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            try {
                // A failed request is swallowed, and the game simply runs without notifications.
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PEDIDO_NOTIFICACAO);
            } catch (Exception ignore) {
            }
        }
    }

    private static final int PEDIDO_NOTIFICACAO = 7301;

    @Override
    protected void onPause() {
        // Saiu do jogo sem fechar a Activity: sobe o servico de primeiro
        // plano para a conexao seguir viva em segundo plano.
        if (!isFinishing()) {
            // Only when the user moved away (home, another app); a finishing activity is torn down
            // in onDestroy instead.
            ServicoJogo.liga(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Volta ao jogo: para o servico de fundo.
        ServicoJogo.desliga(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        rodando = false;
        // Also stops a service that a final onPause may have started.
        ServicoJogo.desliga(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permissoes,
            int[] resultados) {
        // Resultado do pedido de notificacao feito em onCreate: nada a fazer.
        if (codigo == PEDIDO_NOTIFICACAO) return;
        super.onRequestPermissionsResult(codigo, permissoes, resultados);
    }
}
