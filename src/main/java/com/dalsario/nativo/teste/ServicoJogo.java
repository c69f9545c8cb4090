/*
 * Runs a started-only foreground service that keeps the process and network alive while the game
 * is in the background. MainActivity drives it only through the static liga and desliga. Each
 * onStartCommand posts a low-importance ongoing notification and enters the foreground, then takes
 * a partial CPU wake lock and a high-performance Wi-Fi lock, or stops if desliga came first.
 * Repeated starts reuse locks already held, and onDestroy releases them.
 */
package com.dalsario.nativo.teste;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Servico de primeiro plano que mantem o jogo vivo com o app em segundo
 * plano, segurando a CPU e o Wi-Fi enquanto estiver ativo.
 */
public class ServicoJogo extends Service {
    /**
     * Channel id; the channel is created only if the system does not already have it.
     */
    private static final String CANAL = "jogo_segundo_plano";
    /**
     * Notification id; calling startForeground again with the same id replaces the same
     * notification rather than adding one.
     */
    private static final int ID = 1;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    /**
     * Main thread only. subindo is true from liga until onStartCommand enters the foreground; a
     * desliga in between sets parar instead of stopping the service, because a service stopped
     * before it enters the foreground makes the system crash the app.
     */
    private static boolean subindo, parar;

    static void liga(Context c) {
        try {
            // Any exception is ignored, so a service that cannot start never breaks the activity's
            // pause.
            c.startForegroundService(new Intent(c, ServicoJogo.class));
            subindo = true;
            parar = false;
        } catch (Exception ignore) {
        }
    }

    static void desliga(Context c) {
        if (subindo) {
            parar = true;
            return;
        }
        try {
            // Stopping a service that is not running does nothing, which is why onResume can call
            // this unconditionally.
            c.stopService(new Intent(c, ServicoJogo.class));
        } catch (Exception ignore) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Cria o canal com importancia baixa, o suficiente so para o Android
        // aceitar uma notificacao de servico em primeiro plano.
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                    "Jogo em segundo plano",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Abrir a notificacao volta para o jogo.
        PendingIntent pi = null;
        Intent abrir = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (abrir != null) {
            // FLAG_UPDATE_CURRENT reuses request code 0 and refreshes the intent; with no launch
            // intent, pi stays null and tapping the notification does nothing.
            pi = PendingIntent.getActivity(this, 0, abrir,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
        }

        // Icone pequeno: drawable ic_notificacao se existir, senao o do app.
        int icone = getResources().getIdentifier("ic_notificacao", "drawable",
                getPackageName());
        // getIdentifier returns 0 when no ic_notificacao drawable exists, which triggers the
        // fallback to the app icon.
        Notification no = new Notification.Builder(this, CANAL)
                .setSmallIcon(icone <= 0 ? getApplicationInfo().icon : icone)
                .setLargeIcon(Icon.createWithResource(
                        this, getApplicationInfo().icon))
                .setColor(0xFFD4A24C)
                .setContentTitle("Dalsario continua rodando")
                .setContentText("O personagem segue conectado. Toque para voltar ao jogo.")
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false)
                .build();

        subindo = false;
        // No Android 14+ o tipo do servico de primeiro plano vai na chamada.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the foreground type must be passed explicitly; here it is the
                // special-use type.
                startForeground(ID, no,
                        android.content.pm.ServiceInfo
                                .FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, no);
            }
        } catch (Exception e) {
            // If entering the foreground fails, the service stops instead of running as a plain
            // background service, and no lock is taken.
            stopSelf();
            return START_NOT_STICKY;
        }
        // desliga came before the service entered the foreground: now it may stop, with no lock.
        if (parar) {
            parar = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Trava a CPU e o Wi-Fi enquanto o servico esta ativo (sai no onDestroy).
        if (cpu == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Created only once per instance, because the null check skips this on repeated
            // starts.
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "dalsario:segundoplano");
            // Without reference counting, a single release in onDestroy frees the lock no matter
            // how many starts happened.
            cpu.setReferenceCounted(false);
            // Timed acquire: 6 * 60 * 60 * 1000 = 21,600,000 ms, so the system drops the lock by
            // itself after six hours.
            cpu.acquire(6 * 60 * 60 * 1000L); // 6h
        }
        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            // If there is no Wi-Fi manager, the service runs with only the CPU lock.
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "dalsario:segundoplano");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        }

        // If the system kills the service, it is not recreated; the next onPause starts it again.
        return START_NOT_STICKY;
    }

    // O app foi tirado dos recentes: encerra o servico.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops the service, and onDestroy then releases both locks.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // isHeld guards the case where the six-hour timeout has already released the CPU lock.
        if (cpu != null && cpu.isHeld()) {
            cpu.release();
        }
        if (wifi != null && wifi.isHeld()) {
            wifi.release();
        }
        cpu = null;
        wifi = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // servico iniciado (started service), nao vinculado
    }
}
