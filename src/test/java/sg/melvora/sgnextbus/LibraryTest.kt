/*
 * Robolectric unit tests for parts with no screen: the group and services stores, ad preferences,
 * parcel round trips of the models, lock helpers, descriptor helpers and the SQLite argument
 * binder. setUp resets TestSupport's singletons before each test, so state held by GroupDatabase
 * or ServicesDatabase does not carry over between tests. Descriptor interfaces are faked with a
 * dynamic proxy that answers named getters from a map and runs default methods for real, so each
 * test supplies only the members the code under test reads.
 */
package sg.melvora.sgnextbus

import ads.AdPreferences
import android.os.Parcel
import android.os.Parcelable
import app.descriptors.AnnotationContainer
import app.descriptors.Annotated
import app.descriptors.CallableDescriptor
import app.descriptors.ClassDescriptor
import app.descriptors.Classifier
import app.descriptors.Delegating
import app.descriptors.DescriptorUtils
import app.descriptors.FunctionDescriptor
import app.descriptors.ProtoEnumFlags
import app.descriptors.SimpleFunction
import app.descriptors.SpecialMethods
import app.descriptors.ValueParameter
import app.locks.CancellableLock
import app.locks.DelegatingLock
import app.locks.LazyFunction
import app.locks.LockStrategy
import app.locks.NoLock
import app.locks.getValue
import database.GroupDatabase
import database.JsonFileReader
import database.ServicesDatabase
import db.sqlite.SimpleSQLiteQuery
import db.sqlite.SupportSQLiteProgram
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.Variance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sg.melvora.sgnextbus.model.Company
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Road
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.model.UpcomingBus
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A getter, so each use fetches the current application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun groupDatabaseSeedsAddsRemovesAndSetsGroups() {
        val db = GroupDatabase.get(app)
        // A fresh store starts with Home and Office.
        assertEquals(listOf("Home", "Office"), db.groupNames!!.toList())
        db.addGroup(Group("Gym", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))))
        // set replaces the group at index 1, Office, with Work.
        db.set(Group("Work"), 1)
        assertEquals(listOf("Home", "Work", "Gym"), db.groupNames!!.toList())
        // Removal goes by group equality, which ignores entries. A name no stored group has leaves
        // the count at 3, while a bare Group("Gym") removes the Gym that holds an entry.
        db.removeGroup(Group("Gymnasium"))
        assertEquals(3, db.groupCount)
        db.removeGroup(Group("Gym"))
        assertEquals(listOf("Home", "Work"), db.groupNames!!.toList())
    }

    @Test
    fun anUnreadableFileReadsAsEmpty() {
        val file = File(app.filesDir, "db.json")
        // The store is fetched first so its own setup runs before the file is overwritten with
        // text that is not JSON.
        GroupDatabase.get(app)
        file.writeText("not json")
        // Content that cannot be parsed loads as null and counts as zero groups; the section
        // reader returns null for it too.
        assertNull(GroupDatabase.get(app).loadGroups())
        assertEquals(0, GroupDatabase.get(app).groupCount)
        assertNull(JsonFileReader.readSection(file, "companies", Array<Company>::class.java))
    }

    @Test
    fun servicesDatabaseReadsTheCompaniesSection() {
        val file = File(app.filesDir, "services.json")
        file.writeText("""{"companies":[{"name":"SBS Transit","id":1},{"name":"SMRT","id":2}]}""")
        // Points the services store at the test file; getCompany looks companies up by numeric id
        // and returns null for an id not listed.
        ServicesDatabase.servicesFile = file
        assertEquals(Company("SMRT", 2), ServicesDatabase.getCompany(2))
        assertNull(ServicesDatabase.getCompany(3))
    }

    @Test
    fun adPreferencesRoundTripAndReadLongsAndBooleansStrictly() {
        val prefs = AdPreferences(app)
        // A second instance sees the values, so they outlive the first object. getLong gives null
        // for text that is not a number; getBoolean reads TRUE as true, other text such as yes as
        // false, and a missing key as null.
        prefs.putLong("expiry", 1234L)
        prefs.putString("word", "TRUE")
        prefs.putString("other", "yes")
        val again = AdPreferences(app)
        assertEquals(1234L, again.getLong("expiry"))
        assertNull(again.getLong("word"))
        assertEquals(true, again.getBoolean("word"))
        assertEquals(false, again.getBoolean("other"))
        assertNull(again.getBoolean("missing"))
    }

    /**
     * Writes the value, rewinds the parcel to position 0 so the creator reads from the start, and
     * recycles the parcel after reading.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun modelsRoundTripThroughParcels() {
        assertEquals(TestSupport.orchard, roundTrip(TestSupport.orchard, Stop.CREATOR))
        assertEquals(Company("SMRT", 2), roundTrip(Company("SMRT", 2), Company.CREATOR))
        assertEquals(Road("Orchard Rd"), roundTrip(Road("Orchard Rd"), Road.CREATOR))
        val direction = Direction(1, "Tanglin Rd", "TANGLIN MALL", "Scotts Rd", "FAR EAST PLAZA")
        assertEquals(direction, roundTrip(direction, Direction.CREATOR))
        assertEquals("7", roundTrip(TestSupport.service7, Service.CREATOR).name)
        val group = Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard)))
        // Group entries are compared directly because Group equality ignores them, as the next
        // test shows.
        assertEquals(group.entries, roundTrip(group, Group.CREATOR).entries)
        val result = ArrivalTimeResult(nextbus = UpcomingBus(3, 1.3, 103.8, "WAB"), serviceNo = "7", stopId = "09022", operator = "SBST")
        assertEquals(result, roundTrip(result, ArrivalTimeResult.CREATOR))
    }

    @Test
    fun groupAndServiceEquality() {
        // A Home holding one bookmark equals an empty Home, so group equality looks at the name
        // alone.
        assertEquals(Group("Home", LinkedList(listOf(TestSupport.service7 to TestSupport.orchard))), Group("Home"))
        assertNotEquals(Group("Home"), Group("Office"))
        // Service equality depends on both the name and the second constructor value.
        assertNotEquals(Service("7", 1, false, intArrayOf(1)), Service("36", 1, false, intArrayOf(1)))
        assertNotEquals(Service("7", 1, false, intArrayOf(1)), Service("7", 2, false, intArrayOf(1)))
    }

    @Test
    fun locksAreCancellableOnlyWithBothArguments() {
        // createLock yields a CancellableLock only when both the Runnable and the handler are
        // given; with either one null it does not.
        assertTrue(LockStrategy.createLock(Runnable {}, {}) is CancellableLock)
        assertFalse(LockStrategy.createLock(Runnable {}, null) is CancellableLock)
        assertFalse(LockStrategy.createLock(null, {}) is CancellableLock)
        NoLock.lock()
        NoLock.unlock()
    }

    @Test
    fun aCancellableLockPollsTheCancelCheckAndHandsOnInterrupts() {
        val held = ReentrantLock()
        // A second thread holds the lock for about 400 ms; the short sleep lets it take the lock
        // first.
        val holder = Thread { held.lock(); Thread.sleep(400); held.unlock() }
        holder.start()
        Thread.sleep(50)
        var checks = 0
        var interrupted: InterruptedException? = null
        val waiter = Thread {
            // The check runs on each poll while the waiter is blocked. On the third poll it
            // interrupts the waiting thread, and the lock must pass the resulting
            // InterruptedException to the handler.
            CancellableLock(held, Runnable { if (++checks == 3) Thread.currentThread().interrupt() }) { interrupted = it }.lock()
        }
        waiter.start()
        // The bounded join keeps the test from hanging if the lock never returns.
        waiter.join(2000)
        holder.join()
        assertTrue(checks >= 3)
        assertTrue(interrupted != null)
        // A DelegatingLock built with no arguments must support a plain lock and unlock.
        DelegatingLock().apply { lock(); unlock() }
    }

    @Test
    fun lazyDelegatesReadTheirFunction() {
        val lazy = object : LazyFunction<String> {
            override fun invoke() = "computed"
        }
        // The by delegation goes through app.locks.getValue, which runs the function when the
        // value is read.
        val value: String by lazy
        assertEquals("computed", value)
    }

    /** A descriptor of the given type whose members answer from the map; default methods run as written. */
    private inline fun <reified T> descriptor(vararg members: Pair<String, Any?>): T {
        // Answers are keyed by method name; a listed member returns its value even when that value
        // is null.
        val values = mapOf(*members)
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java), InvocationHandler { proxy, method, args ->
            when {
                values.containsKey(method.name) -> values[method.name]
                // Default interface methods run their own bodies against the proxy, so logic such
                // as findAnnotation is really exercised; args is null for methods without
                // parameters.
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: arrayOf()))
                else -> throw UnsupportedOperationException(method.name)
            }
        }) as T
    }

    @Test
    fun specialMethodsAreToStringHashCodeAndEqualsOfObjectInSealedClasses() {
        // Only a function whose class descriptor reports isSealedClass can count as special.
        val sealed = descriptor<ClassDescriptor>("isSealedClass" to true)
        fun function(name: String, params: List<ValueParameter>) = descriptor<SimpleFunction>(
            "getClassDescriptor" to sealed, "getName" to Name.identifier(name), "getValueParameters" to params)
        val objectClass = descriptor<ClassDescriptor>("getFqName" to FqName("java.lang.Object"))
        // A parameter whose type has java.lang.Object as its dispatch class.
        val objectParam = descriptor<ValueParameter>("getType" to descriptor<FunctionDescriptor>("getDispatchClass" to objectClass))
        val otherParam = descriptor<ValueParameter>("getType" to descriptor<FunctionDescriptor>("getDispatchClass" to sealed.let { descriptor<ClassDescriptor>("getFqName" to FqName("a.B")) }))
        // toString with no parameters and equals with one Object parameter are special; hashCode
        // with a parameter, equals taking an a.B, and copy are not.
        assertTrue(SpecialMethods.isSpecialMethod(function("toString", emptyList())))
        assertFalse(SpecialMethods.isSpecialMethod(function("hashCode", listOf(objectParam))))
        assertTrue(SpecialMethods.isSpecialMethod(function("equals", listOf(objectParam))))
        assertFalse(SpecialMethods.isSpecialMethod(function("equals", listOf(otherParam))))
        assertFalse(SpecialMethods.isSpecialMethod(function("copy", emptyList())))
        val open = descriptor<ClassDescriptor>("isSealedClass" to false)
        // The proxy answers only getClassDescriptor, so this passes only if the check stops at the
        // non-sealed class without reading the name.
        assertFalse(SpecialMethods.isSpecialMethod(descriptor<SimpleFunction>("getClassDescriptor" to open)))
    }

    @Test
    fun delegatingWrappersAndAnnotationsAreFound() {
        val classifier = descriptor<Classifier>()
        // A Delegating counts as a wrapper only with a non-null delegate and isInner false; a
        // plain Classifier never does.
        assertTrue(DescriptorUtils.isDelegatingWrapper(descriptor<Delegating>("getDelegate" to classifier, "isInner" to false)))
        assertFalse(DescriptorUtils.isDelegatingWrapper(descriptor<Delegating>("getDelegate" to classifier, "isInner" to true)))
        assertFalse(DescriptorUtils.isDelegatingWrapper(descriptor<Delegating>("getDelegate" to null, "isInner" to false)))
        assertFalse(DescriptorUtils.isDelegatingWrapper(classifier))

        val deprecated = descriptor<Annotated>("getClassId" to ClassId.topLevel(FqName("kotlin.Deprecated")))
        // The first annotation has a null class id and must be skipped rather than cause a
        // failure. The lookup returns the very same Deprecated instance, and null when no
        // annotation matches.
        val container = descriptor<AnnotationContainer>("getAnnotations" to listOf(descriptor<Annotated>("getClassId" to null), deprecated))
        assertSame(deprecated, container.findAnnotation(FqName("kotlin.Deprecated")))
        assertNull(container.findAnnotation(FqName("kotlin.Metadata")))
    }

    @Test
    fun protoEnumsMapToDescriptorEnums() {
        // Companion objects map to OBJECT; a null kind defaults to CLASS and a null modality to
        // FINAL.
        assertEquals(ClassKind.OBJECT, ProtoEnumFlags.classKind(ProtoBuf.Class.Kind.COMPANION_OBJECT))
        assertEquals(ClassKind.CLASS, ProtoEnumFlags.classKind(null))
        assertEquals(Modality.SEALED, ProtoEnumFlags.modality(ProtoBuf.Modality.SEALED))
        assertEquals(Modality.FINAL, ProtoEnumFlags.modality(null))
        // Both projection and type-parameter variance map to Variance values; STAR has none and is
        // rejected with IllegalArgumentException.
        assertEquals(Variance.IN_VARIANCE, ProtoEnumFlags.variance(ProtoBuf.Type.Argument.Projection.IN))
        assertEquals(Variance.INVARIANT, ProtoEnumFlags.variance(ProtoBuf.TypeParameter.Variance.INV))
        val star = runCatching { ProtoEnumFlags.variance(ProtoBuf.Type.Argument.Projection.STAR) }.exceptionOrNull()
        assertTrue(star is IllegalArgumentException)
    }

    @Test
    fun simpleQueriesBindEachTypeAtOneBasedPositionsAndRejectOthers() {
        val bound = mutableListOf<String>()
        val program = object : SupportSQLiteProgram {
            override fun bindNull(index: Int) { bound += "$index:null" }
            override fun bindLong(index: Int, value: Long) { bound += "$index:long $value" }
            override fun bindDouble(index: Int, value: Double) { bound += "$index:double $value" }
            override fun bindString(index: Int, value: String) { bound += "$index:string $value" }
            override fun bindBlob(index: Int, value: ByteArray) { bound += "$index:blob ${value.size}" }
            override fun close() {}
        }
        // Ten arguments are bound at positions 1 to 10: float and double both bind as double;
        // long, int, short and byte bind as long; the boolean true binds as long 1.
        val query = SimpleSQLiteQuery("SELECT ?", arrayOf(null, byteArrayOf(1, 2), 1.5f, 2.5, 3L, 4, 5.toShort(), 6.toByte(), "s", true))
        query.bindTo(program)
        assertEquals(listOf("1:null", "2:blob 2", "3:double 1.5", "4:double 2.5", "5:long 3", "6:long 4", "7:long 5", "8:long 6", "9:string s", "10:long 1"), bound)
        // An argument of an unsupported type fails with IllegalArgumentException and binds
        // nothing.
        val rejected = runCatching { SimpleSQLiteQuery("SELECT ?", arrayOf(Any())).bindTo(program) }.exceptionOrNull()
        assertTrue(rejected is IllegalArgumentException)
        // A query without arguments binds nothing, leaving the ten entries recorded above.
        SimpleSQLiteQuery("SELECT 1").bindTo(program)
        assertEquals(10, bound.size)
    }
}
