/*
 * Each test builds ServicoJogo through a ServiceController and inspects shadows to see what its
 * start, destroy and task removal did. The checks cover the foreground notification and its
 * channel, the foreground service type, a CPU wake lock from PowerManager and a lock from
 * WifiManager. ShadowPowerManager keeps the latest wake lock created, so a null there means no
 * wake lock was made at all. travasWifi counts the Wi-Fi locks currently held.
 */
package com.dalsario.nativo.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2, 3 and 5: ServicoJogo started, stopped and removed as Android does. */
@RunWith(RobolectricTestRunner.class)
public class ServicoJogoTest {

    private static int travasWifi(ServicoJogo s) {
        return shadowOf((WifiManager) s.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getActiveLockCount();
    }

    @Test
    public void iniciarNotificaEmPrimeiroPlanoESeguraCpuEWifi() throws Exception {
        ServiceController<ServicoJogo> c = Robolectric.buildService(ServicoJogo.class).create();
        ServicoJogo s = c.startCommand(0, 1).get();

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("jogo_segundo_plano", n.getChannelId());
        assertEquals("Dalsario continua rodando", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        int icone = s.getApplicationInfo().icon;
        // A zero icon would let the next equality pass even if the notification carried no real
        // icon.
        assertTrue(icone != 0);
        assertEquals(icone, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent()
                .getComponent().getClassName());
        NotificationChannel canal = ((NotificationManager) s.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("jogo_segundo_plano");
        assertEquals(NotificationManager.IMPORTANCE_LOW, canal.getImportance());
        assertFalse(canal.canShowBadge());
        // Checks that the type used at runtime and the type declared for the component in the
        // package data agree.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, s.getForegroundServiceType());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, s.getPackageManager()
                .getServiceInfo(new ComponentName(s, ServicoJogo.class), 0).getForegroundServiceType());

        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        assertEquals(1, travasWifi(s));

        // A repeated start keeps the same locks.
        c.startCommand(0, 2);
        // The same lock object, held only once, shows the second start did not acquire again; the
        // Wi-Fi count stays 1 for the same reason.
        assertSame(cpu, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(cpu).getTimesHeld());
        assertEquals(1, travasWifi(s));

        // The CPU lock lapses by itself after six hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6).minusSeconds(1));
        // At one second short of six hours, 21599 s, the timed hold is still in force; two more
        // seconds reach 21601 s, past its end.
        assertTrue(cpu.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cpu.isHeld());
    }

    @Test
    public void destruirSoltaAsTravas() {
        ServiceController<ServicoJogo> c = Robolectric.buildService(ServicoJogo.class)
                .create().startCommand(0, 1);
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        ServicoJogo s = c.destroy().get();
        // Destroying the service must release the CPU lock and leave no Wi-Fi lock active.
        assertFalse(cpu.isHeld());
        assertEquals(0, travasWifi(s));
    }

    @Test
    public void semPrimeiroPlanoParaSemTravas() {
        ServiceController<ServicoJogo> c = Robolectric.buildService(ServicoJogo.class).create();
        // With startForeground throwing, the service is expected to stop itself and take neither
        // lock.
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException());
        ServicoJogo s = c.startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, travasWifi(s));
    }

    @Test
    public void tirarDosRecentesParaOServico() {
        ServicoJogo s = Robolectric.buildService(ServicoJogo.class).create().startCommand(0, 1).get();
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // A null Intent is enough here; removal from recents must end with the service stopping
        // itself.
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
