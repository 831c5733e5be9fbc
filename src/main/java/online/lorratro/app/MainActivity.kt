package online.lorratro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val repository = (application as LorraTroApplication).repository
        // A missing invitation extra becomes an empty string.
        setContent { LorraTro(repository, intent.getStringExtra("invitation").orEmpty()) }
        // observeLive runs only while started; it is cancelled on stop and relaunched on restart.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { repository.observeLive() } }
    }
}
