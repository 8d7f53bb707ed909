/*
 * Chooses the apps routed through the VPN: lists the installed launchable apps with a checkbox
 * each and stores the selection through VpnController.setAllowedApps. No app chosen means all
 * traffic goes through the tunnel.
 */
package com.evvetix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvetix.app.vpn.VpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks the apps whose traffic goes through the VPN; a running tunnel restarts with the new choice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnAppsScreen(navController: NavController) {
    val context = LocalContext.current
    val allowed by VpnController.allowedApps.collectAsStateWithLifecycle()
    // Null while the package manager is read, which shows a spinner.
    val apps by produceState<List<InstalledApp>?>(null) {
        value = withContext(Dispatchers.IO) { installedApps(context) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Приложения через VPN") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { pad ->
        val list = apps
        if (list == null) {
            Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
            item {
                Text(
                    "Если ничего не выбрано, через VPN идёт весь трафик.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            items(list, key = { it.pkg }) { app ->
                val checked = app.pkg in allowed
                // The row and its checkbox both flip the app in or out of the stored set.
                val toggle = {
                    VpnController.setAllowedApps(context, if (checked) allowed - app.pkg else allowed + app.pkg)
                }
                ListItem(
                    headlineContent = { Text(app.label) },
                    supportingContent = { Text(app.pkg) },
                    leadingContent = {
                        app.icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(40.dp)) }
                    },
                    trailingContent = { Checkbox(checked = checked, onCheckedChange = { toggle() }) },
                    modifier = Modifier.clickable(onClick = toggle),
                )
            }
        }
    }
}

/** Apps with a launcher entry, one per package, sorted by label. */
private fun installedApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .map { info ->
            // Drawables without an intrinsic size can't become a bitmap; such apps show no icon.
            val icon = runCatching { pm.getApplicationIcon(info).toBitmap().asImageBitmap() }.getOrNull()
            InstalledApp(info.packageName, pm.getApplicationLabel(info).toString(), icon)
        }
        .sortedBy { it.label.lowercase() }
}
