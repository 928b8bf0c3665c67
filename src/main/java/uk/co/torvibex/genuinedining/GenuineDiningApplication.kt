/*
 * Builds the app's Koin dependency graph and starts it when the process creates its Application.
 * The singletons are the Room database and its DAOs, one Retrofit whose client adds the stored
 * token, the API interfaces, an S3 client, the location client, the repositories and the sync
 * helper. View models come from their constructors; those that need ids take them as parameters at
 * the point where they are requested. Nothing can be resolved until onCreate has called startKoin.
 */
package uk.co.torvibex.genuinedining

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.room.Room
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.S3Client
import aws.smithy.kotlin.runtime.net.url.Url
import com.google.android.gms.location.LocationServices
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.database.AppDatabase
import uk.co.torvibex.genuinedining.data.network.request.AuthApi
import uk.co.torvibex.genuinedining.data.network.request.QuestionApi
import uk.co.torvibex.genuinedining.data.network.request.VenueApi
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepository
import uk.co.torvibex.genuinedining.data.repository.audit.AuditRepositoryImpl
import uk.co.torvibex.genuinedining.data.repository.photo.PhotoRepository
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository
import uk.co.torvibex.genuinedining.data.repository.venue.VenueRepository
import uk.co.torvibex.genuinedining.data.sync.SyncHelper
import uk.co.torvibex.genuinedining.presentation.MainNavHostViewModel
import uk.co.torvibex.genuinedining.presentation.audit.AuditViewModel
import uk.co.torvibex.genuinedining.presentation.audit.comments.CommentsViewModel
import uk.co.torvibex.genuinedining.presentation.audit.questions.QuestionsViewModel
import uk.co.torvibex.genuinedining.presentation.audit.signature.SignatureViewModel
import uk.co.torvibex.genuinedining.presentation.forgotPassword.ForgotPasswordViewModel
import uk.co.torvibex.genuinedining.presentation.home.HomeViewModel
import uk.co.torvibex.genuinedining.presentation.lastAudit.LastAuditViewModel
import uk.co.torvibex.genuinedining.presentation.login.LoginViewModel
import uk.co.torvibex.genuinedining.presentation.search.SearchViewModel

val appModule = module {
    // A single instance, so every DAO below works on the same database. The builder does not allow
    // main-thread queries, so DAO methods that neither suspend nor return a Flow must be called
    // off the main thread.
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "genuine-dining.db").build() }
    single { get<AppDatabase>().auditDao() }
    single { get<AppDatabase>().venueDao() }
    // Both API interfaces and their calls share this one Retrofit and its interceptor.
    single {
        // Sends the stored token; a 401 ends the session, on the main thread, where navigation runs.
        val session by inject<SessionRepository>()
        val mainExecutor = ContextCompat.getMainExecutor(androidContext())
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // With no stored token, the request goes out without the header, as the login call
            // does.
            session.accessToken?.let { request.header("Authorization", "Bearer $it") }
            // Every 401, from any endpoint, triggers logout. The response is still returned, so
            // the caller also sees the failure.
            chain.proceed(request.build()).also { if (it.code == 401) mainExecutor.execute(session::logout) }
        }.build()
        // Retrofit requires the base URL to end with '/'. Relative paths such as "login" resolve
        // against it.
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.base_url))
            .client(client)
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
    }
    single { get<Retrofit>().create(AuthApi::class.java) }
    single { get<Retrofit>().create(VenueApi::class.java) }
    single { get<Retrofit>().create(QuestionApi::class.java) }
    // The S3 client points at the endpoint and region set in the string resources. forcePathStyle
    // puts the bucket in the URL path instead of the host name.
    single {
        S3Client {
            region = androidContext().getString(R.string.storage_region)
            endpointUrl = Url.parse(androidContext().getString(R.string.storage_endpoint))
            forcePathStyle = true
            // Static keys read from resources. They are never refreshed while the process runs.
            credentialsProvider = StaticCredentialsProvider {
                accessKeyId = androidContext().getString(R.string.storage_access_key)
                secretAccessKey = androidContext().getString(R.string.storage_secret_key)
            }
        }
    }
    single { LocationServices.getFusedLocationProviderClient(androidContext()) }
    // The second argument resolves to AuthApi. Everything the session keeps lives in the private
    // "session" preferences file.
    single { SessionRepository(androidContext().getSharedPreferences("session", Context.MODE_PRIVATE), get()) }
    // Bound to the interface, so consumers ask for AuditRepository, not AuditRepositoryImpl.
    single<AuditRepository> { AuditRepositoryImpl(get(), get(), get(), androidApplication(), get()) }
    single { VenueRepository(get(), get()) }
    single { PhotoRepository(get(), androidApplication(), get()) }
    single { SyncHelper(get(), get(), get()) }
    // Every constructor argument of these view models is resolved from the graph.
    viewModelOf(::MainNavHostViewModel)
    viewModelOf(::LoginViewModel)
    viewModelOf(::ForgotPasswordViewModel)
    viewModelOf(::HomeViewModel)
    viewModelOf(::SearchViewModel)
    // Callers pass the values with parametersOf in this order and with these types. A mismatch
    // fails when the view model is created.
    viewModel { (venueId: Long) -> LastAuditViewModel(venueId, get()) }
    viewModel { (venueId: Long, scheduleId: Long) ->
        AuditViewModel(venueId, scheduleId, get(), get(), androidApplication())
    }
    viewModel { (auditId: Long, commentType: CommentType) -> CommentsViewModel(auditId, commentType, get()) }
    viewModel { (auditId: Long, questionGroupId: Long) -> QuestionsViewModel(auditId, questionGroupId, get()) }
    viewModel { (auditId: Long) -> SignatureViewModel(auditId, get(), get(), get(), androidApplication()) }
}

class GenuineDiningApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A host may create the Application more than once in one process.
        stopKoin()
        startKoin {
            androidContext(this@GenuineDiningApplication)
            modules(appModule)
        }
        AppFileProvider.clearTempDirectory(this)
    }
}
